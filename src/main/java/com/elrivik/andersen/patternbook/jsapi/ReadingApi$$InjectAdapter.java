/*
 * Dagger binding that builds ReadingApi from the FolioViewModel binding and then injects members.
 * That injection is done by the FolioApiService members binding, since ReadingApi declares no
 * injected fields of its own.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.elrivik.andersen.patternbook.jsapi.ReadingApi}
 * and its members.  Do not use directly.
 */
public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi> implements Provider<ReadingApi>, MembersInjector<ReadingApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioApiService> supertype;

  public ReadingApi$$InjectAdapter() {
    // The singleton flag is true to match @Singleton, so the graph keeps one ReadingApi instance.
    super("com.elrivik.andersen.patternbook.jsapi.ReadingApi", "members/com.elrivik.andersen.patternbook.jsapi.ReadingApi", true, ReadingApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", ReadingApi.class);
    supertype = (Binding<FolioApiService>)linker.requestBinding("members/com.elrivik.andersen.patternbook.jsapi.FolioApiService", ReadingApi.class, false, true);
  }

  /**
   * Returns the binding's member dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The view model is a constructor argument and is listed in getBindings, while the superclass
    // fields go in injectMembersBindings.
    getBindings.add(folioViewModel);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully-injected instance.
   */
  public ReadingApi get() {
    // Construction comes first and member injection after it, so fields set by the FolioApiService
    // binding are not yet available inside the constructor.
    ReadingApi result = new ReadingApi(folioViewModel.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance with
   * appropriate bindings.
   */
  @Override public void injectMembers(ReadingApi object) {
    supertype.injectMembers(object);
  }
}
