/*
 * Injects the entitlement service into a RegisterReceipt built elsewhere, then lets the Operation
 * members binding fill the superclass's fields on the same object; the null provide key means the
 * injector never constructs one itself.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt> implements MembersInjector<RegisterReceipt> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RegisterReceipt$$InjectAdapter() {
    super(null, "members/com.elrivik.andersen.patternbook.library.operation.RegisterReceipt", false, RegisterReceipt.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elrivik.andersen.patternbook.entitlement.EntitlementService", RegisterReceipt.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elrivik.andersen.patternbook.library.operation.Operation", RegisterReceipt.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are member injections, so getBindings stays empty and only the members set is
    // filled.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RegisterReceipt object) {
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }

}
