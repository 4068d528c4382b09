/*
 * Lets the Dagger object graph build and fill Article instances: attach asks the Linker for the
 * FolioFactory and OperationFactory bindings and for the members injector of FolioPart, then get
 * constructs an Article with its no-argument constructor and injects it. attach must run before
 * get or injectMembers, because the binding fields stay null until it does.
 */
package com.elrivik.andersen.patternbook.model;

import com.elrivik.andersen.patternbook.library.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Article$$InjectAdapter extends Binding<Article> implements MembersInjector<Article>, Provider<Article> {
  private Binding<FolioFactory> _folioFactory;
  private Binding<OperationFactory> _operationFactory;
  private Binding<FolioPart> supertype;

  public Article$$InjectAdapter() {
    // Both keys name Article, and false marks the binding as not a singleton, so every get returns
    // a new object.
    super("com.elrivik.andersen.patternbook.model.Article", "members/com.elrivik.andersen.patternbook.model.Article", false, Article.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.model.FolioFactory", Article.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.library.operation.OperationFactory", Article.class);
    // The false flag lets FolioPart have no injectable members without the request failing.
    supertype = (Binding<FolioPart>) linker.requestBinding("members/com.elrivik.andersen.patternbook.model.FolioPart", Article.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_folioFactory);
    injectBindings.add(_operationFactory);
    injectBindings.add(supertype);
  }

  @Override
  public Article get() {
    Article result = new Article();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Article object) {
    object._folioFactory = _folioFactory.get();
    object._operationFactory = _operationFactory.get();
    // Fields declared on the superclass are filled last, by FolioPart's own members injector.
    supertype.injectMembers(object);
  }

}
