/*
 * Dagger binding that builds a FolioViewGestureDetector from a Context and a
 * FolioViewGestureListener. attach resolves both dependency bindings through the linker,
 * getDependencies reports them, and get passes their values to the constructor. attach must run
 * before get, since both fields stay null until then.
 */
package com.elrivik.andersen.patternbook.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs {@link FolioViewGestureDetector}.
 */
public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector>implements Provider<FolioViewGestureDetector> {
    private Binding<Context>context;
    private Binding<FolioViewGestureListener>listener;

    public FolioViewGestureDetector$$InjectAdapter(){
        // The first key is the class name, and the members key adds the "members/" prefix; true
        // marks this binding as a singleton.
        super("com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector","members/com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector",true,FolioViewGestureDetector.class);
    }

    @Override public void attach(Linker linker){
        context=(Binding<Context>)linker.requestBinding("android.content.Context",FolioViewGestureDetector.class);
        listener=(Binding<FolioViewGestureListener>)linker.requestBinding("com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureListener",FolioViewGestureDetector.class);
    }

    @Override public void getDependencies(Set<Binding<?>>getBindings,Set<Binding<?>>injectMembersBindings){
        getBindings.add(context);
        getBindings.add(listener);
    }

	@Override
	public FolioViewGestureDetector get() {
		// No member injection happens, so constructor injection is the whole construction.
		return new FolioViewGestureDetector(context.get(),listener.get());
	}



}
