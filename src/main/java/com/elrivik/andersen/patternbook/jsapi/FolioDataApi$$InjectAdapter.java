/*
 * Supplies the single FolioDataApi to the Dagger 1 object graph. attach resolves bindings for
 * FolioViewModel, FolioViewUtils and the JsApiService members, and getDependencies reports them.
 * get passes the two resolved values to the constructor and then injects the superclass fields.
 * attach has to run first, since get and injectMembers use the fields it sets.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi> implements MembersInjector<FolioDataApi>, Provider<FolioDataApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioViewUtils> folioViewUtils;
  private Binding<JsApiService> supertype;

  public FolioDataApi$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so the graph keeps one instance, in line
    // with the @Singleton annotation.
    super("com.elrivik.andersen.patternbook.jsapi.FolioDataApi", "members/com.elrivik.andersen.patternbook.jsapi.FolioDataApi", true, FolioDataApi.class);
  }

  @Override public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", FolioDataApi.class);
    folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils", FolioDataApi.class);
    // This key covers only field injection for JsApiService; FolioDataApi's own dependencies come
    // through the constructor.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.elrivik.andersen.patternbook.jsapi.JsApiService", FolioDataApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(folioViewModel);
    getBindings.add(folioViewUtils);
    // The two constructor dependencies are needed through get, while supertype is only used for
    // member injection, hence the separate sets.
    injectMembersBindings.add(supertype);
  }

  @Override public FolioDataApi get() {
    // The constructor is package-private, which this class can reach because it sits in the same
    // package.
    FolioDataApi result = new FolioDataApi(folioViewModel.get(), folioViewUtils.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FolioDataApi object) {
    supertype.injectMembers(object);
  }

}
