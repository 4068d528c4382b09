/*
 * Cancelable operation that passes the stored username, password and token to the injected
 * authentication provider. After injection, the library model becomes its owner.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;

import javax.inject.Inject;

public class SignIn extends Operation<Void> {
    private String _username;
    private String _password;
    private String _token;

    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    LibraryModel _libraryModel;

    protected SignIn(String username, String password, String token)  {
        super(true);
        _username = username;
        _password = password;
        _token = token;
        // Marks the sign-in as cancelable.
        _isCancelable = true;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // Runs after super.postConstruct, so the base setup happens before the owner is assigned.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        // Any exception from authenticate propagates out of doWork.
        _authenticationProvider.authenticate(_username, _password, _token);
    }
}
