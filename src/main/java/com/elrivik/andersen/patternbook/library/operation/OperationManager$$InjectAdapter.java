/*
 * Lets the injector build the singleton OperationManager through its constructor. attach resolves
 * the BackgroundExecutor binding, and get passes that executor to the constructor.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.library.operation.OperationManager", "members/com.elrivik.andersen.patternbook.library.operation.OperationManager", true, OperationManager.class);
  }

  @Override
  public void attach(Linker linker) {
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", OperationManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is a constructor argument, so it goes among the get bindings; with no field
    // injections, no members injector is offered.
    getBindings.add(executor);
  }

  @Override
  public OperationManager get() {
    OperationManager result = new OperationManager(executor.get());
    return result;
  }

}
