/*
 * A Dagger binding that builds and injects StackDownloadManager. attach looks up a binding for
 * each dependency by its type-name key, getDependencies reports which one feeds the constructor
 * and which feed field injection, get constructs an instance and then injects its fields, and
 * injectMembers fills the six @Inject fields. attach must run before get or injectMembers, since
 * every binding field is null until then.
 */
package com.elrivik.andersen.patternbook.library.operation;

import android.content.Context;

import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.library.FolioOpenController;
import com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider;
import com.elrivik.andersen.patternbook.utils.NotificationHelper;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Adapter resposible for constructing/injecting {@link com.elrivik.andersen.patternbook.library.operation.StackDownloadManager} instances.
 */
public final class StackDownloadManager$$InjectAdapter extends Binding<StackDownloadManager> implements MembersInjector<StackDownloadManager>, Provider<StackDownloadManager> {

  private Binding<Context> contextBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<FolioOpenController> folioOpenControllerBinding;
  private Binding<NotificationHelper> notificationHelperBinding;
  private Binding<FolioPreviewProvider> folioPreviewProviderBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<SettingsService> settingsServiceBinding;

  public StackDownloadManager$$InjectAdapter() {
    // Passes the provide key, the members-injection key prefixed with members/, false for a
    // binding that is not a singleton, and the class that requires these bindings.
    super("com.elrivik.andersen.patternbook.library.operation.StackDownloadManager", "members/com.elrivik.andersen.patternbook.library.operation.StackDownloadManager", false, StackDownloadManager.class);
  }

  /**
   * Necessary to create {@link com.elrivik.andersen.patternbook.library.operation.StackDownloadManager} instances.
   */
  @Override public void attach(Linker linker) {
    // Each request uses the fully qualified type name as its key and names StackDownloadManager as
    // the requester.
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", StackDownloadManager.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", StackDownloadManager.class);
    folioOpenControllerBinding = (Binding<FolioOpenController>) linker.requestBinding("com.elrivik.andersen.patternbook.library.FolioOpenController", StackDownloadManager.class);
    notificationHelperBinding = (Binding<NotificationHelper>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.NotificationHelper", StackDownloadManager.class);
    folioPreviewProviderBinding = (Binding<FolioPreviewProvider>) linker.requestBinding("com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider", StackDownloadManager.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.image.BitmapFactory", StackDownloadManager.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", StackDownloadManager.class);
  }

  /**
   * Sets this binding's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the Context is a constructor argument; the other six dependencies are set on fields
    // after construction.
    getBindings.add(contextBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(folioOpenControllerBinding);
    injectMembersBindings.add(notificationHelperBinding);
    injectMembersBindings.add(folioPreviewProviderBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  /**
   * Returns a new {@link com.elrivik.andersen.patternbook.library.operation.StackDownloadManager} instance with all fields injected.
   */
  @Override public StackDownloadManager get() {
    // The constructor also injects itself through the application graph, so the fields may be set
    // twice; since injectMembers runs last, its values are the ones kept.
    StackDownloadManager result = new StackDownloadManager(contextBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects the fields (and any super type fields) required to instantiate {@link com.elrivik.andersen.patternbook.library.operation.StackDownloadManager} instances.
   * This method will not call the class's constructor.
   */
  @Override public void injectMembers(StackDownloadManager object) {
    // Writes the package-private fields directly, which works only because this class is in the
    // same package as StackDownloadManager.
    object._executor = executorBinding.get();
    object._folioOpenController = folioOpenControllerBinding.get();
    object._notificationHelper = notificationHelperBinding.get();
    object._folioPreviewProvider = folioPreviewProviderBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }
}
