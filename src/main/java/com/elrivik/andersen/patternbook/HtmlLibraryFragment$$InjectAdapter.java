/*
 * Dagger binding that builds a HtmlLibraryFragment and fills its three injected fields. The linker
 * calls attach first, which looks up one binding per dependency by its key string. getDependencies
 * then reports all three as needed only for members injection. get and injectMembers copy each
 * binding's current value into the fragment's package-visible fields, so attach must have run
 * before either is called or the binding fields are still null.
 */
package com.elrivik.andersen.patternbook;

import com.elrivik.andersen.patternbook.analytics.TrackerServiceUtils;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The first key provides instances and the second, with the "members/" prefix, injects
    // members; false means not a singleton, and HtmlLibraryFragment.class is recorded as the
    // requester.
    super("com.elrivik.andersen.patternbook.HtmlLibraryFragment", "members/com.elrivik.andersen.patternbook.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name; passing HtmlLibraryFragment.class
    // lets the linker name who asked when a binding cannot be found.
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings stays empty because get only calls a no-argument constructor; all three go into
    // injectMembersBindings since injectMembers is their only user.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  @Override
  public HtmlLibraryFragment get() {
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HtmlLibraryFragment object) {
    // Each get() asks the linked binding for a value at this moment; whether that value is new or
    // shared depends on how that binding is scoped.
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }

}
