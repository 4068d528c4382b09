/*
 * Dagger binding that supplies ContentLifecycleDelegateFactory. The constructor registers its key
 * strings and class, and get() builds each instance with the no-argument constructor, since the
 * factory declares no injected members.
 */
package com.elrivik.andersen.patternbook.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ContentLifecycleDelegateFactory$$InjectAdapter  extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory> {
    public ContentLifecycleDelegateFactory$$InjectAdapter() {
        super("com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegateFactory", "members/com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
    }

    @Override public ContentLifecycleDelegateFactory get() {

        return new ContentLifecycleDelegateFactory();
    }
}
