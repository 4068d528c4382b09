package com.elrivik.andersen.patternbook.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a factory that creates AuthProgressDialogs.
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory>
    implements Provider<AuthProgressDialogFactory> {
  /**
   * Creates a new resolver for the given class name.
   */
  public AuthProgressDialogFactory$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.auth.AuthProgressDialogFactory", "members/com.elrivik.andersen.patternbook.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  /**
   * Return a new instance of your class with its injectable fields injected.
   *
   * @return a AuthProgressDialogFactory instance, with injections applied
   */
  @Override
  public AuthProgressDialogFactory get() {
      // invoke @Inject-annotated constructor
      return new AuthProgressDialogFactory();
  }

}
