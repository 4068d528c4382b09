package com.elrivik.andersen.patternbook.placeholder;

import com.elrivik.andersen.patternbook.analytics.TrackerService;
import com.elrivik.andersen.patternbook.library.FolioOpenController;
import com.elrivik.andersen.patternbook.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger-generated adapter class for SdcardBrowserActivity; not intended for direct use.
 */
public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity> implements MembersInjector<SdcardBrowserActivity>, Provider<SdcardBrowserActivity> {
  private Binding<TrackerService> _trackerService;
  private Binding<FolioOpenController> _folioOpenController;
  /**
   * Binding that injects the fields declared by DpsActivity, the superclass.
   */
  private Binding<DpsActivity> supertype;

  public SdcardBrowserActivity$$InjectAdapter() {
    // Registers both a provider key and a "members/" key for the activity; the false flag is the
    // binding's singleton setting.
    super("com.elrivik.andersen.patternbook.placeholder.SdcardBrowserActivity", "members/com.elrivik.andersen.patternbook.placeholder.SdcardBrowserActivity", false, SdcardBrowserActivity.class);
  }
  @Override
  public void attach(Linker linker) {
    // Resolves each dependency by its class-name key through the linker; the activity class is
    // passed as the requester.
    _trackerService = (Binding<TrackerService>)linker.requestBinding("com.elrivik.andersen.patternbook.analytics.TrackerService", SdcardBrowserActivity.class);
    _folioOpenController = (Binding<FolioOpenController>)linker.requestBinding("com.elrivik.andersen.patternbook.library.FolioOpenController", SdcardBrowserActivity.class);
    // Asks for the superclass's members binding so that the fields DpsActivity inherits are filled
    // in as well.
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/com.elrivik.andersen.patternbook.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings are member-injection dependencies; none is listed as a constructor
    // dependency.
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SdcardBrowserActivity get() {
    // Builds the activity with its no-argument constructor, which itself injects through the
    // application graph, and then injects the members here.
    SdcardBrowserActivity result = new SdcardBrowserActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SdcardBrowserActivity object) {
    // Assigns the package-visible fields directly from their bindings, then lets the superclass
    // binding fill in the inherited fields.
    object._trackerService = _trackerService.get();
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }

}
