/*
 * Supplies Dagger with member injection for LoadPreview. attach looks up bindings for its four
 * injected fields and for Operation's members. getDependencies reports all of them as
 * member-injection dependencies. injectMembers copies each bound value into the instance, then
 * hands it to the Operation binding. No provider key is given and no get is defined, so this
 * binding only fills in the fields of a LoadPreview built elsewhere.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrivik.andersen.patternbook.distribution.DistributionService;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview>
{
	private Binding<LibraryModel> _libraryModel;
	private Binding<ImageLoader> _imageloader;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<DistributionService> _distributionService;

	private Binding<Operation> supertype;

	public LoadPreview$$InjectAdapter()
	{
		// The provider key is null and the members key carries the members/ prefix; false marks
		// the binding as not a singleton.
		super(null, "members/com.elrivik.andersen.patternbook.library.operation.LoadPreview", false, LoadPreview.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_imageloader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
		_distributionService = (Binding<DistributionService>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.distribution.DistributionService",
				LoadPreview.class);
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryModel", LoadPreview.class);
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils", LoadPreview.class);
		
		// The Operation members binding fills _operationManager, _signalFactory and _executor,
		// which LoadPreview's postConstruct relies on through super.postConstruct.
		supertype = (Binding<Operation>) linker.requestBinding(
				"members/com.elrivik.andersen.patternbook.library.operation.Operation", LoadPreview.class,
				false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_imageloader);
		injectMembersBindings.add(_distributionService);
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(LoadPreview object)
	{
		// This overwrites the ImageLoader.getInstance() value that the LoadPreview constructor
		// stored.
		object._imageloader = _imageloader.get();
		object._distributionService = _distributionService.get();
		object._libraryModel = _libraryModel.get();
		object._folioViewUtils = _folioViewUtils.get();
		supertype.injectMembers(object);
	}

}
