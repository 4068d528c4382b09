/*
 * Dagger binding that builds WebViewUtils through its no-argument constructor; the super call
 * registers its provider key, members key and singleton flag.
 */
package com.elrivik.andersen.patternbook.web;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {
  public WebViewUtils$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.web.WebViewUtils", "members/com.elrivik.andersen.patternbook.web.WebViewUtils", true, WebViewUtils.class);
  }

  @Override
  public WebViewUtils get() {
    return new WebViewUtils();
  }
}
