/*
 * Dagger binding that puts JsonUtils into the object graph. The constructor registers the type
 * under its class-name key and its members/ key, and the true flag marks it singleton. get() then
 * builds an instance with the no-argument constructor, so it needs no other bindings.
 */
package com.elrivik.andersen.patternbook.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger injection adapter for {@link JsonUtils}
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils>
{
    //--------------------------------------------------
    // CONSTRUCTION
    //--------------------------------------------------
    public JsonUtils$$InjectAdapter()
    {
        super("com.elrivik.andersen.patternbook.utils.JsonUtils", "members/" + "com.elrivik.andersen.patternbook.utils.JsonUtils", true, JsonUtils.class);
    }

    //--------------------------------------------------
    // PUBLIC API - Provider
    //--------------------------------------------------
    @SuppressWarnings("unchecked")
    @Override
    public JsonUtils get() {
        // No dependencies are read, so this works without an attach step.
        return new JsonUtils();
    }
}
