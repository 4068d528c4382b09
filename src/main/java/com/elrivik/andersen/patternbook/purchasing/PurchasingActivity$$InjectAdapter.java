/*
 * Dagger member-injection binding for PurchasingActivity. attach looks up the
 * PurchasingServiceFactory binding and DpsFragmentActivity's member binding. injectMembers sets
 * _purchasingServiceFactory and then runs the supertype's injection, so attach must run before
 * injectMembers.
 */
package com.elrivik.andersen.patternbook.purchasing;

import com.elrivik.andersen.patternbook.utils.DpsFragmentActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PurchasingActivity$$InjectAdapter extends Binding<PurchasingActivity>
    implements MembersInjector<PurchasingActivity> {
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<DpsFragmentActivity> supertype;

    public PurchasingActivity$$InjectAdapter() {
        // Registered only under the "members/" key with no provide key, and not as a singleton.
        super(null, "members/com.elrivik.andersen.patternbook.purchasing.PurchasingActivity", false, PurchasingActivity.class);
    }

    /**
     * Resolves both bindings by their string keys; the supertype is requested by its "members/"
     * key.
     */
    @Override public void attach(Linker linker) {
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory", PurchasingActivity.class);
        supertype = (Binding<DpsFragmentActivity>) linker.requestBinding("members/com.elrivik.andersen.patternbook.utils.DpsFragmentActivity", PurchasingActivity.class, false, true);
    }

    /**
     * Both bindings are listed as members-injection dependencies.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(supertype);
    }

    /**
     * This class's field is set first, then DpsFragmentActivity's members are injected.
     */
    @Override public void injectMembers(PurchasingActivity object) {
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        supertype.injectMembers(object);
    }
}
