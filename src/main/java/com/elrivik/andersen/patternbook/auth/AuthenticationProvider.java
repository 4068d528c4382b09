/*
 * Contract for a credential check against a service host, logout, a current-state query, and a
 * Boolean signal about authentication changes.
 */
package com.elrivik.andersen.patternbook.auth;

import com.elrivik.andersen.patternbook.signal.Signal;

public interface AuthenticationProvider {
	boolean authenticate(String user, String password, String serviceHost) throws Exception;
	void logout();
	boolean isAuthenticated();
	Signal<Boolean> getAuthenticationChangedSignal();
}
