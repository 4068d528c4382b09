/*
 * Dagger binding that supplies AuthenticationHandlerFactory. attach resolves the LibraryModel
 * binding, and get builds the factory with its no-argument constructor and then fills the
 * _libraryModel field through injectMembers. Because that field is set after construction, the
 * dependency is reported as a members-injection dependency rather than a get dependency. attach
 * must run before get or injectMembers, because both dereference the binding that attach stores.
 */
package com.elrivik.andersen.patternbook.auth;

import com.elrivik.andersen.patternbook.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of type com.elrivik.andersen.patternbook.auth.AuthenticationHandlerFactory.
 */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
  private Binding<LibraryModel> _libraryModel;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    // Passes the provider key, the members key, the singleton flag (true) and the class that
    // requires this binding.
    super("com.elrivik.andersen.patternbook.auth.AuthenticationHandlerFactory", "members/com.elrivik.andersen.patternbook.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }

  /**
  	 * Used internally by Dagger to resolve references to types that were not known at compile
  	 * time.
  	 */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryModel", AuthenticationHandlerFactory.class);
  }

  /**
  	 * Returns the direct dependencies of the provided instance.
  	 */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The factory needs LibraryModel only for field injection, so nothing is added to getBindings.
    injectMembersBindings.add(_libraryModel);
  }

  /**
  	 * Returns a fully-injected instance of this binders type.
  	 */
  @Override public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    // The constructor leaves _libraryModel null, and this call is what fills it before the
    // instance is handed out.
    injectMembers(result);
    return result;
  }

  /**
  	 * Injects dependencies into the fields of the given object.
  	 */
  @Override public void injectMembers(AuthenticationHandlerFactory object) {
    // Reads the current LibraryModel instance from the resolved binding and writes it straight
    // into the package-visible field.
    object._libraryModel = _libraryModel.get();
  }

}
