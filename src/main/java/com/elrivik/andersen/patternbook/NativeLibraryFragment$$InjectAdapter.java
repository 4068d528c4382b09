/*
 * Connects NativeLibraryFragment to a Dagger object graph so the fragment can be created and have
 * its dependencies filled in. When the linker calls attach, the adapter resolves one binding for
 * each of sixteen dependency types by its fully qualified name. After that, get or injectMembers
 * copies one instance from each binding into the fragment's field of the same name. The bindings
 * are shared state that only attach assigns, so get and injectMembers must not run before linking.
 * getDependencies reports all sixteen bindings as field-injection dependencies and none as
 * constructor dependencies, because the fragment is built with its no-argument constructor.
 */
package com.elrivik.andersen.patternbook;

import com.elrivik.andersen.patternbook.analytics.TrackerServiceUtils;
import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.library.PreviewCachingStrategyFactory;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.model.LibraryViewModel;
import com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider;
import com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory;
import com.elrivik.andersen.patternbook.utils.AlertUtils;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.PreferencesService;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@code Binding<NativeLibraryFragment>} for {@code com.elrivik.andersen.patternbook.NativeLibraryFragment}.
 *
 * <p>The linked Binding can:
 *
 * <ol>
 *
 * <li>Instantiate {@code NativeLibraryFragment} instances.
 * <li>Perform field injection on instances of {@code NativeLibraryFragment}.
 *
 * </ol>
 */
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment> implements MembersInjector<NativeLibraryFragment>, Provider<NativeLibraryFragment> {
  /**
   * Each field holds the linked binding for one injected dependency. All of them stay null until
   * attach runs, and injectMembers dereferences every one of them.
   */
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;
  private Binding<AlertUtils> _alertUtils;

  public NativeLibraryFragment$$InjectAdapter() {
    // The fragment is registered under its class name for provision and under the "members/" key
    // for field injection. Passing false makes it a non-singleton binding, so each call to get
    // builds a new fragment.
    super("com.elrivik.andersen.patternbook.NativeLibraryFragment", "members/com.elrivik.andersen.patternbook.NativeLibraryFragment", false, NativeLibraryFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key is the fully qualified name of the field's type, and NativeLibraryFragment.class is
    // passed as the class requesting it. The unchecked casts rely on each key naming exactly the
    // type that the field is declared with.
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryModel", NativeLibraryFragment.class);
    _libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryViewModel", NativeLibraryFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.ExternalIntentHandler", NativeLibraryFragment.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", NativeLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", NativeLibraryFragment.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
    _previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.elrivik.andersen.patternbook.auth.AuthenticationProvider", NativeLibraryFragment.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.NetworkUtils", NativeLibraryFragment.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.image.BitmapFactory", NativeLibraryFragment.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.PreferencesService", NativeLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.AlertUtils", NativeLibraryFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All sixteen bindings go into injectMembersBindings and getBindings stays empty, because the
    // fragment's constructor takes no arguments. Every dependency the fragment has reaches it
    // through field injection alone.
    injectMembersBindings.add(_cachingStrategyFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_libraryViewModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_previewProvider);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_trackerServiceUtils);
    injectMembersBindings.add(_alertUtils);
  }

  @Override
  public NativeLibraryFragment get() {
    // The fragment is built first and then passed to injectMembers, so a fragment returned from
    // get already has all sixteen fields assigned.
    NativeLibraryFragment result = new NativeLibraryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NativeLibraryFragment object) {
    // The fields are assigned directly, so each target field in NativeLibraryFragment must be
    // visible from this package. Whether a get call returns a shared instance or a new one depends
    // on how that dependency is bound in the graph. If any binding's get throws, the fields
    // assigned before it keep their values and the rest stay unassigned.
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
    object._alertUtils = _alertUtils.get();
  }

}
