/*
 * Tracks whether the device has a connected data network and tells listeners whenever that
 * changes. Activity resume and pause callbacks drive a count in monitorNetworkState and
 * stopMonitoringNetworkState, which keep a connectivity receiver registered while the count is
 * above zero. Each broadcast, and each explicit updateNetworkInfo() call, feeds the active
 * NetworkInfo into the synchronized overload. That overload compares the info with the cache,
 * updates it, logs, and dispatches on the network-changed signal. isOnline and getNetworkInfo read
 * only this cache.
 */
package com.elrivik.andersen.patternbook.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils
{
    //--------------------------------------------------
    // MEMBERS
    //--------------------------------------------------
    private ConnectivityManager _connectivityManager;
    /**
     * Together with _networkInfo this forms the cache, and both change only inside
     * updateNetworkInfo(NetworkInfo).
     */
    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;
    /**
     * Counts the outstanding monitorNetworkState calls; the receiver is registered exactly while
     * this is above zero.
     */
    private int _monitorCount = 0;

    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reads the current active network instead of using the broadcast's extras.
            updateNetworkInfo(connectivityManager.getActiveNetworkInfo());
        }
    };

    /**
     * Field initializers run before the constructor body, so this is set before any method uses
     * it.
     */
    Context _context = MainApplication.getAppContext();


    //--------------------------------------------------
    // CONSTRUCTION - DI
    //--------------------------------------------------
    @Inject
    public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager,
                        Application app)
    {
        // Every resumed activity of this application adds a monitor and every paused one removes
        // it, so the receiver runs only while one of them is in the foreground.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState){}
            @Override
            public void onActivityStarted(Activity activity){}
            @Override
            public void onActivityStopped(Activity activity){}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState){}
            @Override
            public void onActivityDestroyed(Activity activity){}

            @Override
            public void onActivityResumed(Activity activity)
            {
                monitorNetworkState();
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
                stopMonitoringNetworkState();
            }
        });


        _networkChangedSignal = signalFactory.createSignal();
        _connectivityManager = connectivityManager;
    }

    //--------------------------------------------------
    // PUBLIC API
    //--------------------------------------------------
    public synchronized void monitorNetworkState()
    {
        // Only the first monitor registers the receiver and refreshes the cache, so listeners hear
        // about a differing current state at once.
        if(_monitorCount == 0)
        {
            _context.registerReceiver(_connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            updateNetworkInfo();
        }

        _monitorCount++;
    }

    public synchronized void stopMonitoringNetworkState()
    {
        // Unregisters only when the last monitor leaves; at zero, extra calls are ignored so the
        // count never goes negative.
        if(_monitorCount == 1)
        {
            _context.unregisterReceiver(_connectivityReceiver);
        }

        if(_monitorCount > 0)
        {
            _monitorCount--;
        }
    }

    /**
     * This method is not synchronized itself; the overload it calls takes the lock.
     */
    public void updateNetworkInfo()
    {
        ConnectivityManager cm =
                (ConnectivityManager) MainApplication.getAppContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);

        updateNetworkInfo(cm.getActiveNetworkInfo());
    }

    synchronized void updateNetworkInfo(NetworkInfo networkInfo)
    {
        // Fetches the manager lazily if none was injected; in this method it feeds only the
        // metered value in the log line.
        if(_connectivityManager == null)
        {
            _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        boolean isStateChanged = false;
        // A different network, or the first non-null one, replaces the cache. Example: cached
        // Wi-Fi CONNECTED against new Wi-Fi DISCONNECTED differs in state, so the flag drops to
        // false and a change is signalled.
        if(!areNetworkInfosEqual(_networkInfo, networkInfo))
        {
            _networkInfo = networkInfo;
            _isConnected = _networkInfo != null && _networkInfo.isConnected();
            isStateChanged = true;
        }
        else
        {
            // When the two compare equal, the new object is dropped and the flag is re-read from
            // the cached one. Two nulls compare equal and change nothing.
            if(_networkInfo != null)
            {
                boolean isConnected = _networkInfo.isConnected();
                if(isConnected != _isConnected)
                {
                    _isConnected = _networkInfo.isConnected();
                    isStateChanged = true;
                }

            }
        }

        // Listeners receive the cached info, which is null when no network is active.
        if(isStateChanged)
        {
            if(_networkInfo != null)
            {
                DpsLog.d(DpsLogCategory.UTILS, "Network: %s", MoreObjects.toStringHelper(_networkInfo)
                                .add("type", _networkInfo.getTypeName())
                                .add("subtype", _networkInfo.getSubtypeName())
                                .add("extra", _networkInfo.getExtraInfo())
                                .add("state", _networkInfo.getState())
                                .add("detailedState", _networkInfo.getDetailedState())
                                .add("isAvailable", _networkInfo.isAvailable())
                                .add("isFailover", _networkInfo.isFailover())
                                .add("isRoaming", _networkInfo.isRoaming())
                                .add("reason", _networkInfo.getReason())
                                .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
                                .toString());
            }
            else
            {
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");
            }

            _networkChangedSignal.dispatch(_networkInfo);
        }
    }

    public synchronized boolean isOnline()
    {
        // Reflects the last update only, so it can be stale while nothing is monitoring.
        return _isConnected;
    }

    public synchronized NetworkInfo getNetworkInfo()
    {
        return _networkInfo;
    }

    public Signal<NetworkInfo> getNetworkChangedSignal()
    {
        return _networkChangedSignal;
    }

    public boolean isNetworkMetered()
    {
        // Queries the manager live instead of using the cache.
        return(ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager));
    }

    //--------------------------------------------------
    // IMPLEMENTATION
    //--------------------------------------------------
    boolean areNetworkInfosEqual(NetworkInfo networkInfo0, NetworkInfo networkInfo1)
    {
        // The same reference, including two nulls, counts as equal; exactly one null does not.
        if(networkInfo0 == networkInfo1) return true;
        if(networkInfo0 == null || networkInfo1 == null) return false;

        // Nine fields are compared; neither isConnected nor the metered state is among them.
        if(Objects.equal(networkInfo0.getType(), networkInfo1.getType())
                && Objects.equal(networkInfo0.getSubtype(), networkInfo1.getSubtype())
                && Objects.equal(networkInfo0.getState(), networkInfo1.getState())
                && Objects.equal(networkInfo0.getDetailedState(), networkInfo1.getDetailedState())
                && Objects.equal(networkInfo0.isAvailable(), networkInfo1.isAvailable())
                && Objects.equal(networkInfo0.isFailover(), networkInfo1.isFailover())
                && Objects.equal(networkInfo0.isRoaming(), networkInfo1.isRoaming())
                && Objects.equal(networkInfo0.getExtraInfo(), networkInfo1.getExtraInfo())
                && Objects.equal(networkInfo0.getReason(), networkInfo1.getReason()))
        {
            return true;
        }

        return false;
    }
}
