/*
 * Fills the injected fields of a PartDownload that was created elsewhere; the null provide key
 * means the injector never constructs one and only injects members. attach resolves one binding
 * per field plus the members binding of Operation. injectMembers sets PartDownload's own six
 * fields and then delegates to that supertype binding, so Operation's injected fields are filled
 * on the same object. OperationFactory.createPartDownload triggers this by calling inject on the
 * application graph right after construction.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.distribution.DistributionService;
import com.elrivik.andersen.patternbook.folioview.controller.NavigationController;
import com.elrivik.andersen.patternbook.logging.LoggingService;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PartDownload$$InjectAdapter extends Binding<PartDownload> implements MembersInjector<PartDownload> {
  private Binding<NavigationController> _navigationController;
  private Binding<BackgroundExecutor> _executor;
  private Binding<LoggingService> _loggingService;
  private Binding<DistributionService> _distributionService;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  /**
   * Members-only binding for Operation, so the superclass's injected fields are set through the
   * same call.
   */
  private Binding<Operation> supertype;

  public PartDownload$$InjectAdapter() {
    // A null provide key and singleton false mean each PartDownload is built with new and only has
    // its members injected.
    super(null, "members/com.elrivik.andersen.patternbook.library.operation.PartDownload", false, PartDownload.class);
  }

  @Override
  public void attach(Linker linker) {
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.NavigationController", PartDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", PartDownload.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.elrivik.andersen.patternbook.logging.LoggingService", PartDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.elrivik.andersen.patternbook.distribution.DistributionService", PartDownload.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.factories.StreamFactory", PartDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.FileUtils", PartDownload.class);
    // Requested by members key rather than by type key, since Operation is only member-injected
    // here.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elrivik.andersen.patternbook.library.operation.Operation", PartDownload.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings are field or superclass injections, so none goes into getBindings.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PartDownload object) {
    object._navigationController = _navigationController.get();
    object._executor = _executor.get();
    object._loggingService = _loggingService.get();
    object._distributionService = _distributionService.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    // Superclass fields are filled last, after the six PartDownload fields.
    supertype.injectMembers(object);
  }

}
