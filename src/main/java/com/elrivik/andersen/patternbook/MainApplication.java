/*
 * Application subclass that builds the Dagger object graph when the process starts and exposes it,
 * the application context and a current-activity reference through static accessors. onCreate
 * stores the context and this instance before calling init, so code run while the graph is built
 * and the viewer upgrade runs can already reach them.
 */
package com.elrivik.andersen.patternbook;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.persistence.UpgradeHelper;
import com.elrivik.andersen.patternbook.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application
{
    private static Activity _currentActivity = null;
    private static MainApplication _application = null;
    public static final Version VIEWER_VERSION = new Version(32, 4, 0);
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    private static Context _context;
    private ObjectGraph _graph;

    @Override
    public void onCreate() {
        _context = getApplicationContext();
        _application = this;
        init();
        super.onCreate();
    }

    protected void init() {

        // The modules become the graph's roots; injectStatics then fills the static injected
        // fields of classes those modules list for static injection.
        _graph = ObjectGraph.create(getModules().toArray());
        _graph.injectStatics();

        // Taken from the finished graph, so the viewer upgrade runs on every process start, before
        // any activity is created.
        UpgradeHelper upgradeHelper = getApplicationGraph().get(UpgradeHelper.class);
        upgradeHelper.upgradeViewer();

    }

    /**
     * Protected and overridable; init passes whatever list it returns to ObjectGraph.create, which
     * here is a single ApplicationModule.
     */
    protected List<Object> getModules() {
        return Arrays.asList(
                (Object)new ApplicationModule(this)
        );
    }

    public static Context getAppContext()
    {
        return _context;
    }

    /**
     * Null until setCurrentActivity is first called; afterwards it holds whatever was last set,
     * which may itself be null.
     */
    public static Activity getCurrentActivity()
    {
        return _currentActivity;
    }

    public static void setCurrentActivity( Activity activity )
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
        _currentActivity = activity;
    }

    public static MainApplication getApplication() {

        return _application;

    }

    /**
     * Relies on the context stored in onCreate; before that, getAppContext returns null.
     */
    public static String getResourceString( int resId )
    {
        return getAppContext().getResources().getString( resId );
    }

    public ObjectGraph getApplicationGraph() {

        return _graph;

    }

}
