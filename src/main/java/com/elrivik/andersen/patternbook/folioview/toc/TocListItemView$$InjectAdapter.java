/*
 * Dagger member-injection binding for TocListItemView: attach asks the linker for the
 * BitmapFactory binding, getDependencies reports it, and injectMembers fills the view's field from
 * it.
 */
package com.elrivik.andersen.patternbook.folioview.toc;

import com.elrivik.andersen.patternbook.image.BitmapFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView> implements MembersInjector<TocListItemView> {

	private Binding<BitmapFactory> _bitmapFactory;
	
	public TocListItemView$$InjectAdapter() {
		super(null, "members/com.elrivik.andersen.patternbook.folioview.toc.TocListItemView", false, TocListItemView.class);
	}
	
	@Override
	public void attach(Linker linker) {
		_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.image.BitmapFactory", TocListItemView.class);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_bitmapFactory);
	}
	
	@Override
	public void injectMembers(TocListItemView injectedMembers) {
		// Uses the binding stored by attach, so attach must run before this; called earlier, the
		// field is still null and this throws.
		injectedMembers._bitmapFactory = _bitmapFactory.get();
	}
}
