/*
 * Singleton factory that keeps one injected LibraryModel and passes it, with the given fragment
 * and sign-in handler, to each new AuthenticationHandler.
 */
package com.elrivik.andersen.patternbook.auth;

import com.elrivik.andersen.patternbook.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationHandlerFactory {

	/**
	 * Left package-visible so the injection adapter can assign it. It is null until injectMembers
	 * has run.
	 */
	@Inject LibraryModel _libraryModel;

    @Inject
    public AuthenticationHandlerFactory() {
    }

    public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment af, ISignInHandler handler) {
        return new AuthenticationHandler(af, _libraryModel, handler);
    }
}
