/*
 * Lets a Dagger object graph build a FolioActivity and fill in its fields. attach asks the linker
 * for one binding per injected field, plus a members binding for DpsActivity, and getDependencies
 * reports all of them as members dependencies. injectMembers copies each binding's value into the
 * activity's matching field, then hands the same object to the superclass binding. get creates the
 * activity with its no-argument constructor and then injects it. attach must run before get or
 * injectMembers, because every binding field is null until then.
 */
package com.elrivik.andersen.patternbook.folioview;

import com.elrivik.andersen.patternbook.content.ContentFactory;
import com.elrivik.andersen.patternbook.content.MediaPlaybackManager;
import com.elrivik.andersen.patternbook.content.RendererFactory;
import com.elrivik.andersen.patternbook.foliomodel.parser.FolioXmlReader;
import com.elrivik.andersen.patternbook.folioview.controller.NavigationController;
import com.elrivik.andersen.patternbook.folioview.controller.ViewControllerFactory;
import com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector;
import com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureListener;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.image.BitmapPool;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.operation.OperationFactory;
import com.elrivik.andersen.patternbook.pdf.PdfManager;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.DpsActivity;
import com.elrivik.andersen.patternbook.utils.StorageUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This binding is both a Provider and a MembersInjector, so it can supply a new FolioActivity or
 * fill in one that already exists.
 */
public final class FolioActivity$$InjectAdapter extends Binding<FolioActivity>
    implements MembersInjector<FolioActivity>, Provider<FolioActivity> {
  /**
   * Each field holds the binding resolved for one injected FolioActivity field; all of them stay
   * null until attach runs.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<NavigationController> _navigationController;
  private Binding<ContentFactory> _contentFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FolioViewModel> _viewModel;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<PdfManager> _pdfManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewGestureListener> _gestureListener;
  /**
   * Binding that injects the fields declared in DpsActivity, so the superclass's members are
   * filled without this adapter naming them.
   */
  private Binding<DpsActivity> supertype;

  public FolioActivity$$InjectAdapter() {
    // The first key lets the graph provide FolioActivity itself, and the second, with the members/
    // prefix, is the key for member injection. The false flag marks the binding as not a
    // singleton.
    super("com.elrivik.andersen.patternbook.folioview.FolioActivity", "members/com.elrivik.andersen.patternbook.folioview.FolioActivity", false, FolioActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is a fully qualified class name and must match the key another binding registers,
    // or the linker cannot resolve it; FolioActivity is passed as the class that requires it.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", FolioActivity.class);
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.NavigationController", FolioActivity.class);
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.content.ContentFactory", FolioActivity.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.elrivik.andersen.patternbook.foliomodel.parser.FolioXmlReader", FolioActivity.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.ViewControllerFactory", FolioActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryModel", FolioActivity.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.library.operation.OperationFactory", FolioActivity.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", FolioActivity.class);
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", FolioActivity.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.content.RendererFactory", FolioActivity.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.image.BitmapFactory", FolioActivity.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.elrivik.andersen.patternbook.image.BitmapPool", FolioActivity.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.elrivik.andersen.patternbook.pdf.PdfManager", FolioActivity.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.elrivik.andersen.patternbook.content.MediaPlaybackManager", FolioActivity.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elrivik.andersen.patternbook.persistence.PersistenceManager", FolioActivity.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils", FolioActivity.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.StorageUtils", FolioActivity.class);
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector", FolioActivity.class);
    _gestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureListener", FolioActivity.class);
    // The supertype is requested by its members/ key through the longer overload, where
    // mustHaveInjections is false, so the request still resolves if DpsActivity declares no
    // injected fields of its own.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.elrivik.andersen.patternbook.utils.DpsActivity", FolioActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    // Every binding goes into the injectMembers set and none into get, because the activity is
    // built with a no-argument constructor and needs nothing for construction.
    injectMembers.add(_deviceUtils);
    injectMembers.add(_navigationController);
    injectMembers.add(_contentFactory);
    injectMembers.add(_folioXmlReader);
    injectMembers.add(_controllerFactory);
    injectMembers.add(_libraryModel);
    injectMembers.add(_operationFactory);
    injectMembers.add(_executor);
    injectMembers.add(_viewModel);
    injectMembers.add(_rendererFactory);
    injectMembers.add(_bitmapFactory);
    injectMembers.add(_bitmapPool);
    injectMembers.add(_pdfManager);
    injectMembers.add(_mediaPlaybackManager);
    injectMembers.add(_persistenceManager);
    injectMembers.add(_threadUtils);
    injectMembers.add(_storageUtils);
    injectMembers.add(_gestureDetector);
    injectMembers.add(_gestureListener);
    injectMembers.add(supertype);
  }

  @Override
  public FolioActivity get() {
    // Construction and injection are separate steps, so every injected field is still null right
    // after the constructor returns.
    FolioActivity result = new FolioActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioActivity object) {
    // Each get() asks that binding for a value at injection time; the direct assignment needs the
    // target field to be visible from this package.
    object._deviceUtils = _deviceUtils.get();
    object._navigationController = _navigationController.get();
    object._contentFactory = _contentFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._controllerFactory = _controllerFactory.get();
    object._libraryModel = _libraryModel.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._viewModel = _viewModel.get();
    object._rendererFactory = _rendererFactory.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._bitmapPool = _bitmapPool.get();
    object._pdfManager = _pdfManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._persistenceManager = _persistenceManager.get();
    object._threadUtils = _threadUtils.get();
    object._storageUtils = _storageUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._gestureListener = _gestureListener.get();
    // Superclass members are filled last, after every FolioActivity field is set, on the same
    // instance seen as a DpsActivity.
    supertype.injectMembers(object);
  }
}
