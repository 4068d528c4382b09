package com.elrivik.andersen.patternbook.folioview.toc;

import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.folioview.controller.NavigationController;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding and injection class for the {@link TocListView} class.  Used by Dagger to accomplish member 
 * injection on a {@link TocListView} instance. This class is NOT meant to be called by client code.   
 */
public final class TocListView$$InjectAdapter extends Binding<TocListView> implements MembersInjector<TocListView> {

	// Dependencies
	private Binding<FolioViewModel> _viewModel;
	private Binding<NavigationController> _navController;
	private Binding<FolioViewUtils> _folioViewUtils;
	
	/** 
	 * Creates a new {@link TocListView} dependency injection binding.
	 */
	public TocListView$$InjectAdapter() {
		super(null, "members/com.elrivik.andersen.patternbook.folioview.toc.TocListView", false, TocListView.class);
	}
	
	/**
	 * Retrieves all dependencies of this TocListView.
	 * 
	 * @param linker	Linker being used to construct the binding
	 */
	@Override
	public void attach(Linker linker) {
		_viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", TocListView.class);
		_navController = (Binding<NavigationController>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.NavigationController", TocListView.class);
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils", TocListView.class);
	}
	
	/**
	 * Gets all dependencies of this TocListView
	 * 
	 * @param getBindings		Set to add binding dependencies to 
	 * @param injectMembersBindings	Set to add injectMember dependencies to
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_viewModel);
		injectMembersBindings.add(_navController);
		injectMembersBindings.add(_folioViewUtils);
	}
	
	/**
	 * Injects the members of this TocListView with the appropriate values. 
	 * 
	 * @param injectedMembers		TocListView on which to inject members
	 */
	@Override
	public void injectMembers(TocListView injectedMembers) {
		injectedMembers._viewModel = _viewModel.get();
		injectedMembers._navController = _navController.get();
		injectedMembers._folioViewUtils = _folioViewUtils.get();
	}
}
