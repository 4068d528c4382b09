/*
 * Dagger static injection for BitmapFactory. attach looks up the DeviceUtils binding from the
 * Linker, and inject, which must run after attach, stores its instance in the static field.
 */
package com.elrivik.andersen.patternbook.image;

import com.elrivik.andersen.patternbook.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BitmapFactory$$StaticInjection extends StaticInjection {
	private Binding<DeviceUtils> _deviceUtils;

	public BitmapFactory$$StaticInjection() {
	}


	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker) {
		
		   _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", BitmapFactory.class);

	}


	@Override public void inject() {
		BitmapFactory._deviceUtils = _deviceUtils.get();
	}
}
