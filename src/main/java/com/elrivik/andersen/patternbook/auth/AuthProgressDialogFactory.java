/*
 * A singleton, built by injection, that returns a new AuthProgressDialog on every call.
 */
package com.elrivik.andersen.patternbook.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory {
    
    @Inject
    public AuthProgressDialogFactory() {}
    
    public AuthProgressDialog createAuthProgressDialog() {
        return new AuthProgressDialog();
    }
}
