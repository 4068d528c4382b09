/*
 * Gives FragmentActivity subclasses the same lifecycle logging and current-activity tracking as
 * the plain Activity base, but logs only resume, pause, destroy and configuration changes.
 */
package com.elrivik.andersen.patternbook.utils;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

/**
 * Base FragmentActivity that logs its lifecycle events and keeps track of the current activity.
 */
public abstract class DpsFragmentActivity extends FragmentActivity
{
    @Override protected void onResume()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onResume();
        // Set after super.onResume; onPause and onDestroy undo it through clearReferences.
        MainApplication.setCurrentActivity(this);
    }

    @Override protected void onPause()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        clearReferences();
        super.onPause();
    }

    @Override protected void onDestroy()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Logged only; the new configuration is handed to the superclass unchanged.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The equality check keeps a later activity's registration intact: if another activity has
     * already set itself as current, this one's pause or destroy does not null it out.
     */
    private void clearReferences()
    {
        if (this.equals(MainApplication.getCurrentActivity())) {
            MainApplication.setCurrentActivity(null);
        }
    }
}
