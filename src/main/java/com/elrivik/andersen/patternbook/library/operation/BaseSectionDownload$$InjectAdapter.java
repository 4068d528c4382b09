/*
 * Injects the fields of a BaseSectionDownload. attach resolves its five dependencies and
 * Operation's members binding, getDependencies hands all six to the graph for checking, and
 * injectMembers assigns each field before delegating to the Operation injector. attach must run
 * before injectMembers. With a null provide key it only injects instances created elsewhere and
 * never builds one.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BaseSectionDownload$$InjectAdapter extends Binding<BaseSectionDownload> implements MembersInjector<BaseSectionDownload> {
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<Operation> supertype;

  public BaseSectionDownload$$InjectAdapter() {
    // Only the members key is registered, as a non-singleton, with BaseSectionDownload as the
    // requiring type.
    super(null, "members/com.elrivik.andersen.patternbook.library.operation.BaseSectionDownload", false, BaseSectionDownload.class);
  }

  @Override public void attach(Linker linker) {
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.library.operation.PersistenceUtils", BaseSectionDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.library.operation.OperationFactory", BaseSectionDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", BaseSectionDownload.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", BaseSectionDownload.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", BaseSectionDownload.class);
    // Requests Operation's field injector under its members key with the same flags, so the
    // superclass part gets injected too.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elrivik.andersen.patternbook.library.operation.Operation", BaseSectionDownload.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the members set; getBindings stays empty because nothing is constructed
    // here.
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(BaseSectionDownload object) {
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._folioViewModel = _folioViewModel.get();
    // Runs after this class's own fields are set and fills the fields Operation declares.
    supertype.injectMembers(object);
  }

}
