/*
 * Lets the injection framework build AuthenticationApi. attach looks up the AuthenticationProvider
 * binding and JsApiService's members binding. getDependencies reports the first as a constructor
 * input and the second as needing field injection. get constructs with the resolved provider and
 * then injects the superclass fields. attach must run before get.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class file created by the dagger injection framework
 * to provide constructor injection to the AuthenticationApi class.
 * (amalgamating the javax.inject.Provider contract)
 */
public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi> implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    // The true flag matches @Singleton on AuthenticationApi.
    super("com.elrivik.andersen.patternbook.jsapi.AuthenticationApi", "members/com.elrivik.andersen.patternbook.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }
  @Override
  public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("com.elrivik.andersen.patternbook.auth.AuthenticationProvider", AuthenticationApi.class);
    supertype = (Binding<JsApiService>)linker.requestBinding("members/com.elrivik.andersen.patternbook.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> needsMembersInjection) {
    injectables.add(authenticationProvider);
    needsMembersInjection.add(supertype);
  }
  @Override
  public AuthenticationApi get() {
    // AuthenticationApi's constructor is package-private, so this class has to sit in the same
    // package. JsApiService fields are filled only after the constructor returns, so the
    // constructor cannot rely on them.
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(AuthenticationApi object) {
    supertype.injectMembers(object);
  }
}
