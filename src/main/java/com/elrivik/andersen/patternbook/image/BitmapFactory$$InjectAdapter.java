/*
 * Dagger binding that creates a BitmapFactory and fills in its six injected fields. attach looks
 * up each dependency's binding from the Linker by its class-name key. getDependencies reports
 * those bindings to the graph. get constructs the object and passes it to injectMembers, which
 * copies one instance from each binding into the matching field. attach must run before get or
 * injectMembers, or the binding fields are still null.
 */
package com.elrivik.andersen.patternbook.image;

import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.content.MemoryManager;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.utils.BitmapUtils;
import com.elrivik.andersen.patternbook.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements MembersInjector<BitmapFactory>, Provider<BitmapFactory> {
	private Binding<BitmapPool> _bitmapPool;
	private Binding<SettingsService> _settingService;
	private Binding<MemoryManager> _memoryManager;
	private Binding<BitmapUtils> _bitmapUtils;
	private Binding<FileUtils> _fileUtils;
	private Binding<FolioViewModel> _model;


	public BitmapFactory$$InjectAdapter() {
		// Arguments are the provide key, the members-injection key, true for a singleton binding
		// (matching @Singleton on BitmapFactory), and the class named as the requester in linking
		// errors.
		super("com.elrivik.andersen.patternbook.image.BitmapFactory", "members/com.elrivik.andersen.patternbook.image.BitmapFactory", true, BitmapFactory.class);
	}


	@SuppressWarnings("unchecked")
	@Override 
	public void attach(Linker linker) {
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.FileUtils", BitmapFactory.class);
		_settingService = (Binding<SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", BitmapFactory.class);
		_bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.BitmapUtils", BitmapFactory.class);
		_bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.elrivik.andersen.patternbook.image.BitmapPool", BitmapFactory.class);
		_model = (Binding<FolioViewModel>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", BitmapFactory.class);
		_memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elrivik.andersen.patternbook.content.MemoryManager", BitmapFactory.class);
	}


	@Override 
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All six go into the members-injection set and none into getBindings, because
		// BitmapFactory's constructor takes no arguments.
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_settingService);
		injectMembersBindings.add(_bitmapUtils);
		injectMembersBindings.add(_bitmapPool);
		injectMembersBindings.add(_model);
		injectMembersBindings.add(_memoryManager);
	}


	@Override 
	public BitmapFactory get() {
		BitmapFactory result = new BitmapFactory();
		injectMembers(result);
		return result;
	}

	@Override public void injectMembers(BitmapFactory object) {
		object._fileUtils = _fileUtils.get();
		object._settingService = _settingService.get();
		object._bitmapUtils = _bitmapUtils.get();
		object._bitmapPool = _bitmapPool.get();
		object._model = _model.get();
		object._memoryManager = _memoryManager.get();
	}
}
