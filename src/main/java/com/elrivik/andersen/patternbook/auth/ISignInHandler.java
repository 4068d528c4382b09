/*
 * Single operation that turns a username and password into a SignIn operation.
 */
package com.elrivik.andersen.patternbook.auth;

import com.elrivik.andersen.patternbook.library.operation.SignIn;

public interface ISignInHandler {
    
    public SignIn signIn(String username, String password);
    
}
