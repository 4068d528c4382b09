/*
 * Builds the single AssetUtils by constructor injection. attach asks the linker for the Context
 * binding, getDependencies lists it for get, and get passes its instance to the constructor.
 * attach must run first, since the binding field starts null; the true constructor argument marks
 * the binding as a singleton.
 */
package com.elrivik.andersen.patternbook.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils>
{

    private Binding<Context> context;

    public AssetUtils$$InjectAdapter()
    {

        super("com.elrivik.andersen.patternbook.utils.AssetUtils",
                "members/com.elrivik.andersen.patternbook.utils.AssetUtils", true, AssetUtils.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {

        context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injections, Set<Binding<?>> dependencies)
    {

        injections.add(context);
    }

    @Override
    public AssetUtils get()
    {

        return new AssetUtils(context.get());
    }
}
