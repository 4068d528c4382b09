/*
 * Hands out Android SharedPreferences objects through the application context from
 * MainApplication. It returns either a named preferences file opened with the given mode or the
 * app's default preferences. Both methods need that context to be available at the time of the
 * call.
 */
package com.elrivik.andersen.patternbook.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elrivik.andersen.patternbook.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory {

	@Inject
	public SharedPreferencesFactory() { 
	}
	
	public SharedPreferences getSharedPreferences(String name, int mode) {
	    return MainApplication.getAppContext().getSharedPreferences(name, mode);
	}
	
	public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
		return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
	}
}
