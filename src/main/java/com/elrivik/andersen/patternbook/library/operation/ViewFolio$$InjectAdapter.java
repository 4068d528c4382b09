/*
 * Member injection for ViewFolio: attach requests the FolioOpenController binding and Operation's
 * members binding from the linker, getDependencies reports both as members-injection dependencies,
 * and injectMembers sets _folioOpenController before delegating to the Operation binding. The
 * binding fields are null until attach runs.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.library.FolioOpenController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ViewFolio>} used to inject members on instances of ViewFolio.
 *
 * Targeted type:
 *     com.elrivik.andersen.patternbook.library.operation.ViewFolio
 * Injected members:
 *     [com.elrivik.andersen.patternbook.library.FolioOpenController _folioOpenController]
 * Superclass binding:
 *     [members/com.elrivik.andersen.patternbook.library.operation.Operation]
 */
public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;

  public ViewFolio$$InjectAdapter() {
    // The null provide key with a members key makes this binding inject into ViewFolio objects
    // that already exist, never create them.
    super(null, "members/com.elrivik.andersen.patternbook.library.operation.ViewFolio", false, ViewFolio.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.elrivik.andersen.patternbook.library.FolioOpenController", ViewFolio.class);
    // Requested with the same extra arguments as in Subscribe$$InjectAdapter; the result is used
    // only to chain injection into Operation's members.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elrivik.andersen.patternbook.library.operation.Operation", ViewFolio.class, false, true);
  }

  /**
   * Add our dependencies for injecting.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  /**
   * Call the super injector.
   */
  @Override
  public void injectMembers(ViewFolio viewFolio) {
    viewFolio._folioOpenController = _folioOpenController.get();
    // Runs after the own field is set, so both ViewFolio and Operation members are filled in one
    // call.
    supertype.injectMembers(viewFolio);
  }

}
