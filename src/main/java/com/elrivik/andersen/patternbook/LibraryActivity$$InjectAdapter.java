/*
 * Dagger binding that builds LibraryActivity instances and fills their eight injected fields plus
 * whatever the PurchasingActivity superclass injects. attach resolves one binding per dependency
 * by key, plus a members-only binding for the superclass. getDependencies reports all nine as
 * needed only for members injection. injectMembers assigns the activity's own fields and then
 * hands the same object to the superclass binding. attach must run before get or injectMembers,
 * because all nine binding fields stay null until it does.
 */
package com.elrivik.andersen.patternbook;

import com.elrivik.andersen.patternbook.auth.AuthProgressDialogFactory;
import com.elrivik.andersen.patternbook.auth.AuthenticationHandlerFactory;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.purchasing.PurchasingActivity;
import com.elrivik.andersen.patternbook.utils.AssetUtils;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AssetUtils> _assetUtils;
  /**
   * Members-only binding for PurchasingActivity, which fills the fields declared in that class;
   * this adapter assigns only the fields LibraryActivity itself declares.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // false marks the binding as not a singleton; the second key, with the "members/" prefix, is
    // the one the superclass-style lookups use to inject an existing object.
    super("com.elrivik.andersen.patternbook.LibraryActivity", "members/com.elrivik.andersen.patternbook.LibraryActivity", false, LibraryActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Every key is a fully qualified class name; LibraryActivity.class is passed as the requester
    // so the linker can report who needed a binding it could not find.
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>)linker.requestBinding("com.elrivik.andersen.patternbook.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>)linker.requestBinding("com.elrivik.andersen.patternbook.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.AssetUtils", LibraryActivity.class);
    // The "members/" key asks for a binding that injects PurchasingActivity's own fields instead
    // of providing an instance; the two flags tell the linker the class need not have injected
    // fields and that this binding should not be reported as unused.
    supertype = (Binding<PurchasingActivity>)linker.requestBinding("members/com.elrivik.andersen.patternbook.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings stays empty because get calls a plain constructor with no arguments; supertype
    // joins the same set since it too runs only inside injectMembers.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryActivity get() {
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryActivity object) {
    // Fields are assigned in the order they were requested; none of these values depends on
    // another, so the order carries no meaning here.
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Runs after this class's own fields, so superclass fields are filled by the
    // PurchasingActivity binding and each adapter handles only what its own class declares.
    supertype.injectMembers(object);
  }

}
