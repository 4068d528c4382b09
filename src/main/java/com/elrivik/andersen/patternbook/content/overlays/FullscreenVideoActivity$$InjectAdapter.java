/*
 * Binds FullscreenVideoActivity into the injection graph. attach looks up bindings for
 * FolioViewModel, DeviceUtils and the DpsActivity members, and getDependencies reports all three
 * as members-injection dependencies. injectMembers fills the two fields, then lets the DpsActivity
 * binding inject the inherited members. get builds an activity with its no-argument constructor
 * and then injects it.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements Provider<FullscreenVideoActivity>, MembersInjector<FullscreenVideoActivity>
{
	private Binding<FolioViewModel> _folioViewModel;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<DpsActivity> supertype;

	public FullscreenVideoActivity$$InjectAdapter()
	{
		// The first key is used to provide the activity; the "members/" key covers field injection
		// only.
		super("com.elrivik.andersen.patternbook.content.overlays.FullscreenVideoActivity", "members/com.elrivik.andersen.patternbook.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", FullscreenVideoActivity.class);
		// The supertype is requested by its members key, so only DpsActivity's injectable fields
		// are handled here, not its construction.
		supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.elrivik.andersen.patternbook.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_folioViewModel);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public FullscreenVideoActivity get()
	{
		FullscreenVideoActivity result = new FullscreenVideoActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(FullscreenVideoActivity object)
	{
		object._folioViewModel = _folioViewModel.get();
		object._deviceUtils = _deviceUtils.get();
		// The subclass fields are set first, then the superclass binding fills the inherited ones.
		supertype.injectMembers(object);
	}
}
