/*
 * Reads and writes boolean preferences in the default SharedPreferences, looking each key up by
 * its string resource id. The injected SharedPreferencesFactory supplies the preferences on first
 * use of getSharedPreferences(), which caches them. Every accessor goes through that method rather
 * than the field. Change listeners are registered on the same cached object.
 */
package com.elrivik.andersen.patternbook.utils;

import android.content.SharedPreferences;

import com.elrivik.andersen.patternbook.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wrapper for Android shared preferences.
 */
@Singleton
public class PreferencesService
{
    //--------------------------------------------------
    // MEMBERS
    //--------------------------------------------------
    private SharedPreferencesFactory _sharedPreferencesFactory;
    private SharedPreferences _sharedPreferences = null;

    //--------------------------------------------------
    // CONSTRUCTION - DI
    //--------------------------------------------------
    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory)
    {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    //--------------------------------------------------
    // PUBLIC API
    //--------------------------------------------------
    public SharedPreferences getSharedPreferences()
    {
        // A null result from the factory is not cached, so the next call asks again.
        if(_sharedPreferences == null)
        {
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }

        return _sharedPreferences;
    }

    public void setBoolean(int resourceKey, boolean value)
    {
        final String PREF_KEY = MainApplication.getAppContext().getString(resourceKey);
        // apply() updates the in-memory values at once and writes them to disk in the background.
        getSharedPreferences().edit().putBoolean(PREF_KEY, value).apply();
    }

    public Boolean getBoolean(int resourceKey)
    {
        final String PREF_KEY = MainApplication.getAppContext().getString(resourceKey);

        // Returns null when the key was never stored, so callers can tell unset from false; the
        // false default is never reached because contains() is checked first.
        return getSharedPreferences().contains(PREF_KEY)
          ? getSharedPreferences().getBoolean(PREF_KEY, false)
          : null;
    }

    public boolean getBoolean(int resourceKey, boolean defaultValue)
    {
        final String PREF_KEY = MainApplication.getAppContext().getString(resourceKey);
        return getSharedPreferences().getBoolean(PREF_KEY, defaultValue);
    }

    public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        // SharedPreferences holds listeners weakly, so the caller must keep its own reference for
        // callbacks to continue.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }
}
