/*
 * Base Activity that logs each lifecycle callback with the class name and identity hash. It also
 * keeps the application's current-activity reference in step: set on resume, cleared on pause and
 * destroy. Subclasses that override these callbacks must call through to them for the tracking to
 * hold.
 */
package com.elrivik.andersen.patternbook.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

public abstract class DpsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle bundle)
    {
        // Log lines read like "MyActivity@1b2c3d - onCreate()": the simple class name, then the
        // hash code in hex to tell instances apart.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onCreate(bundle);
    }

    @Override
    protected void onStart()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onResume();
        // Registered after super.onResume, so the activity is fully resumed by the time others can
        // look it up.
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing());
        // Cleared before super.onPause, so nothing reaches a pausing activity through the
        // application reference.
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isChangingConfigurations());
        super.onStop();
    }

    @Override
    protected void onRestart()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onRestart();
    }

    @Override
    protected void onDestroy()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        // Repeated here as a second guard; the equality check in clearReferences makes the extra
        // call harmless.
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Clears the reference only when the application still points at this instance. For example,
     * if B resumed and registered itself before A is destroyed, A's onDestroy finds B there and
     * leaves it alone.
     */
    private void clearReferences()
    {
        if (this.equals(MainApplication.getCurrentActivity())) {
            MainApplication.setCurrentActivity(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        super.onActivityResult(requestCode, resultCode, data);
    }
}
