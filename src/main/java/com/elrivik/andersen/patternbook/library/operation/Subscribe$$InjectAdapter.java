/*
 * Performs member injection for Subscribe: attach looks up bindings for EntitlementService,
 * FolioFactory and Operation's members, getDependencies reports them to the graph, and
 * injectMembers assigns both fields and then lets the Operation binding inject the inherited
 * members. attach has to run before the other two methods, because the binding fields stay null
 * until then.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<Subscribe>} used to inject members on instances of Subscribe.
 *
 * Targeted type:
 *     com.elrivik.andersen.patternbook.library.operation.Subscribe
 * Injected members:
 *     [com.elrivik.andersen.patternbook.entitlement.EntitlementService _entitlementService]
 *     [com.elrivik.andersen.patternbook.model.FolioFactory _folioFactory]
 * Superclass binding:
 *     [members/com.elrivik.andersen.patternbook.library.operation.Operation]
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> supertype;

  public Subscribe$$InjectAdapter() {
    // No provide key is passed, only the members key, so this binding injects into a Subscribe
    // that already exists and never constructs one.
    super(null, "members/com.elrivik.andersen.patternbook.library.operation.Subscribe", false, Subscribe.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elrivik.andersen.patternbook.entitlement.EntitlementService", Subscribe.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.model.FolioFactory", Subscribe.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elrivik.andersen.patternbook.library.operation.Operation", Subscribe.class, false, true);
  }

  /**
   * Add our dependencies for injecting.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members-injection dependencies are reported; getBindings stays untouched because
    // nothing is injected through a constructor.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Call the super injector.
   */
  @Override
  public void injectMembers(Subscribe subscribe) {
    subscribe._entitlementService = _entitlementService.get();
    subscribe._folioFactory = _folioFactory.get();
    // Subscribe's own fields are set first, then the superclass binding fills the members declared
    // on Operation.
    supertype.injectMembers(subscribe);
  }

}
