/*
 * Dagger binding that builds LibraryApi. attach resolves the LibraryModel binding and the
 * FolioApiService members binding. get passes the model to the constructor and then injects
 * members. Because LibraryApi declares no injected fields of its own, that injection is all done
 * by the FolioApiService members binding.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.elrivik.andersen.patternbook.jsapi.LibraryApi}
 * and its members.  Do not use directly.
 */
public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi> implements Provider<LibraryApi>, MembersInjector<LibraryApi> {
  private Binding<LibraryModel> libraryModel;
  private Binding<FolioApiService> supertype;

  public LibraryApi$$InjectAdapter() {
    // It has both a provide key and a members key, and the singleton flag is true to match the
    // @Singleton annotation.
    super("com.elrivik.andersen.patternbook.jsapi.LibraryApi", "members/com.elrivik.andersen.patternbook.jsapi.LibraryApi", true, LibraryApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryModel", LibraryApi.class);
    // The superclass members binding is requested as non-required and as a library binding.
    supertype = (Binding<FolioApiService>)linker.requestBinding("members/com.elrivik.andersen.patternbook.jsapi.FolioApiService", LibraryApi.class, false, true);
  }

  /**
   * Returns the binding's member dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The model is a constructor argument, so it goes in getBindings, while the superclass fields
    // go in injectMembersBindings.
    getBindings.add(libraryModel);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully-injected instance.
   */
  public LibraryApi get() {
    LibraryApi result = new LibraryApi(libraryModel.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance with
   * appropriate bindings.
   */
  @Override public void injectMembers(LibraryApi object) {
    supertype.injectMembers(object);
  }
}
