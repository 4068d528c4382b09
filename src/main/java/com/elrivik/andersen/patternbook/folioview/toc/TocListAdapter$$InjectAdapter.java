package com.elrivik.andersen.patternbook.folioview.toc;

import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding and injection class for the {@link TocListAdapter} class.  Used by Dagger to accomplish member 
 * injection on a {@link TocListAdapter} instance. This class is NOT meant to be called by client code.   
 */
public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter> implements MembersInjector<TocListAdapter> {
	
	// Dependencies
	private Binding<ThreadUtils> _threadUtils;
	
	/** 
	 * Creates a new {@link TocListAdapter} dependency injection binding.
	 */
	public TocListAdapter$$InjectAdapter() {
		super(null, "members/com.elrivik.andersen.patternbook.folioview.toc.TocListAdapter", false, TocListAdapter.class);
	}
	
	/**
	 * Retrieves all dependencies of this TocListAdapter.
	 * 
	 * @param linker	Linker being used to construct the binding
	 */
	@Override
	public void attach(Linker linker) {
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils", TocListAdapter.class);
	}
	
	/**
	 * Gets all dependencies of this TocListAdapter
	 * 
	 * @param getBindings		Set to add binding dependencies to 
	 * @param injectMembersBindings	Set to add injectMember dependencies to
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_threadUtils);
	}
	
	/**
	 * Injects the members of this TocListAdapter with the appropriate values. 
	 * 
	 * @param injectedMembers		TocListAdapter on which to inject members
	 */
	@Override
	public void injectMembers(TocListAdapter injectedMembers) {
		injectedMembers._threadUtils = _threadUtils.get();
	}
}
