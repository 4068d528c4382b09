/*
 * Lets the injector build the singleton OperationFactory and fill its object graph field. attach
 * resolves the ObjectGraph binding, get calls the no-argument constructor, and injectMembers then
 * copies the graph into the new instance.
 */
package com.elrivik.andersen.patternbook.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  private Binding<ObjectGraph> _applicationGraph;

  public OperationFactory$$InjectAdapter() {
    // The provide key and members key both use the class name, and true marks the binding as a
    // singleton, matching the @Singleton annotation.
    super("com.elrivik.andersen.patternbook.library.operation.OperationFactory", "members/com.elrivik.andersen.patternbook.library.operation.OperationFactory", true, OperationFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_applicationGraph);
  }

  @Override
  public OperationFactory get() {
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }

}
