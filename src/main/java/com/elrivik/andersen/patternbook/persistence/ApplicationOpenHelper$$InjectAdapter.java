/*
 * Dagger binding that builds ApplicationOpenHelper. attach resolves bindings by key for Context,
 * UpgradeHelper and the injectable members of OrmLiteSqliteOpenHelper. getDependencies reports
 * which of these are needed to construct and which only for member injection. get builds the
 * helper from the Context and then injects its members. attach must run before get or
 * injectMembers, or the binding fields are still null.
 */
package com.elrivik.andersen.patternbook.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.elrivik.andersen.patternbook.persistence.ApplicationOpenHelper}.
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {
  private Binding<Context> contextBinding;    /* injected constructor */
  private Binding<UpgradeHelper> upgradeHelperBinding;    /* field */
  private Binding<OrmLiteSqliteOpenHelper> supertype;    /* supertype members */

  public ApplicationOpenHelper$$InjectAdapter() {
    // The true flag marks the binding as a singleton, in line with @Singleton on the class.
    super("com.elrivik.andersen.patternbook.persistence.ApplicationOpenHelper", "members/com.elrivik.andersen.patternbook.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  @Override 
  public void attach(Linker linker) {
    contextBinding = (Binding<Context>)linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
    upgradeHelperBinding = (Binding<UpgradeHelper>)linker.requestBinding("com.elrivik.andersen.patternbook.persistence.UpgradeHelper", ApplicationOpenHelper.class);
    // The two flags let the supertype be linked even when it has no injectable members of its own.
    supertype = (Binding<OrmLiteSqliteOpenHelper>)linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a construction dependency, while UpgradeHelper and the supertype are needed only
    // for member injection.
    getBindings.add(contextBinding);
    injectMembersBindings.add(upgradeHelperBinding);
    injectMembersBindings.add(supertype);
  }

  @Override 
  public ApplicationOpenHelper get() {
    // The constructor runs before injectMembers, so _upgradeHelper is still null inside the
    // ApplicationOpenHelper constructor.
    ApplicationOpenHelper result = new ApplicationOpenHelper(contextBinding.get());
    injectMembers(result);
    return result;
  }

  @Override 
  public void injectMembers(ApplicationOpenHelper object) {
    // The class's own field is set first, then the supertype's members.
    object._upgradeHelper = upgradeHelperBinding.get();
    supertype.injectMembers(object);
  }

}
