/*
 * Builds DeviceUtils for Dagger and fills its two injected fields. The linker first calls attach
 * to look up the SharedPreferencesFactory and Resources bindings. Only after that can get or
 * injectMembers run, since both read those bindings and would hit null before attach.
 */
package com.elrivik.andersen.patternbook.utils;

import android.content.res.Resources;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils> implements MembersInjector<DeviceUtils>, Provider<DeviceUtils>
{
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<Resources> _resources;

    public DeviceUtils$$InjectAdapter()
    {
        super("com.elrivik.andersen.patternbook.utils.DeviceUtils", "members/com.elrivik.andersen.patternbook.utils.DeviceUtils", true, DeviceUtils.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory", DeviceUtils.class);
        _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Both are reported as member-injection dependencies, not constructor ones, because they
        // are set on fields after construction.
        injectMembersBindings.add(_sharedPreferencesFactory);
        injectMembersBindings.add(_resources);
    }

    @Override
    public DeviceUtils get()
    {
        DeviceUtils result = new DeviceUtils();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DeviceUtils object)
    {
        // Assigns the package-private fields directly, asking each binding for its instance on
        // every call.
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._resources = _resources.get();
    }
}
