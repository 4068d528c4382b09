/*
 * Builds Folio objects for the Dagger object graph and fills their injected fields. attach asks
 * the Linker for one binding per dependency. getDependencies reports those bindings so the graph
 * can link them. injectMembers copies each binding's value into Folio's fields and then hands the
 * same object to the ContentImpl members binding. get creates a Folio with its no-argument
 * constructor and runs the same injection. attach must run before get or injectMembers, because
 * every binding field is null until then.
 */
package com.elrivik.andersen.patternbook.model;

import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.operation.OperationFactory;
import com.elrivik.andersen.patternbook.utils.AssetUtils;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.FolioDescriptorUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as both provider and members injector, so injectMembers alone can fill a Folio that was
 * built elsewhere with constructor arguments.
 */
public final class Folio$$InjectAdapter extends Binding<Folio> implements MembersInjector<Folio>, Provider<Folio> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioFactory> _folioFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;
  private Binding<AssetUtils> _assetUtils;
  /**
   * Members binding for the ContentImpl superclass; it lets fields declared there be filled as
   * well.
   */
  private Binding<ContentImpl> supertype;

  public Folio$$InjectAdapter() {
    // The provide key is the class name and the members key adds the members/ prefix. The false
    // flag marks the binding as not singleton, so each get returns a new Folio.
    super("com.elrivik.andersen.patternbook.model.Folio", "members/com.elrivik.andersen.patternbook.model.Folio", false, com.elrivik.andersen.patternbook.model.Folio.class);
  }
  @Override public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.library.operation.OperationFactory", com.elrivik.andersen.patternbook.model.Folio.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryModel", com.elrivik.andersen.patternbook.model.Folio.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.model.FolioFactory", com.elrivik.andersen.patternbook.model.Folio.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", com.elrivik.andersen.patternbook.model.Folio.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.FileUtils", com.elrivik.andersen.patternbook.model.Folio.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", com.elrivik.andersen.patternbook.model.Folio.class);
    _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.FolioDescriptorUtils", com.elrivik.andersen.patternbook.model.Folio.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.AssetUtils", com.elrivik.andersen.patternbook.model.Folio.class);
    // Unlike the requests above, this one asks for the superclass members binding with extra flags
    // rather than a provide key.
    supertype = (Binding<ContentImpl>) linker.requestBinding("members/com.elrivik.andersen.patternbook.model.ContentImpl", com.elrivik.andersen.patternbook.model.Folio.class, false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine bindings are reported only as members-injection dependencies, because Folio
    // receives them through fields and not through constructor arguments.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_folioDescriptorUtils);
    injectMembersBindings.add(_assetUtils);
    injectMembersBindings.add(supertype);
  }
  @Override public com.elrivik.andersen.patternbook.model.Folio get() {
    com.elrivik.andersen.patternbook.model.Folio result = new com.elrivik.andersen.patternbook.model.Folio();
    // Field injection runs right after construction, so the returned Folio already has its
    // dependencies set.
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(com.elrivik.andersen.patternbook.model.Folio object) {
    object._operationFactory = _operationFactory.get();
    object._libraryModel = _libraryModel.get();
    object._folioFactory = _folioFactory.get();
    object._executor = _executor.get();
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._folioDescriptorUtils = _folioDescriptorUtils.get();
    object._assetUtils = _assetUtils.get();
    // The superclass fields are filled last, after Folio's own fields.
    supertype.injectMembers(object);
  }
}
