/*
 * Dagger binding that constructs WebViewClientFactory through its no-argument constructor, with no
 * fields to inject.
 */
package com.elrivik.andersen.patternbook.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides WebViewClientFactory instances.
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {
    public WebViewClientFactory$$InjectAdapter() {
        // The true singleton flag makes the graph keep one factory instance for all its users.
        super("com.elrivik.andersen.patternbook.webview.WebViewClientFactory", "members/com.elrivik.andersen.patternbook.webview.WebViewClientFactory", true, WebViewClientFactory.class);
    }

    @Override
    public WebViewClientFactory get() {
        return new WebViewClientFactory();
    }

}
