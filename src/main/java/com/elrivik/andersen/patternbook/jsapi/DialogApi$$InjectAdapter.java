/*
 * Supplies DialogApi instances to the Dagger 1 object graph. attach looks up the
 * ExternalIntentHandler binding and the binding that injects JsApiService's fields, and
 * getDependencies reports both to the graph. get builds DialogApi with the resolved handler and
 * then runs member injection. attach must run before get or injectMembers, because both fields
 * stay null until it does.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DialogApi$$InjectAdapter extends Binding<DialogApi> implements MembersInjector<DialogApi>, Provider<DialogApi> {
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public DialogApi$$InjectAdapter() {
    // The first key is the one DialogApi is provided under and the members/ key is the one used
    // for field injection; true marks the binding as a singleton, matching @Singleton on
    // DialogApi.
    super("com.elrivik.andersen.patternbook.jsapi.DialogApi", "members/com.elrivik.andersen.patternbook.jsapi.DialogApi", true, DialogApi.class);
  }

  @Override public void attach(Linker linker) {
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.ExternalIntentHandler", DialogApi.class);
    // The members/ key asks only for the binding that fills fields declared on JsApiService,
    // because DialogApi's own dependency arrives through its constructor.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.elrivik.andersen.patternbook.jsapi.JsApiService", DialogApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(externalIntentHandler);
    // supertype goes in the members-injection set rather than getBindings, because only its
    // injectMembers is called, never its get.
    injectMembersBindings.add(supertype);
  }

  @Override public DialogApi get() {
    DialogApi result = new DialogApi(externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(DialogApi object) {
    supertype.injectMembers(object);
  }

}
