package com.elrivik.andersen.patternbook.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.model.Orientation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceUtils
{
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject
    Resources _resources;

    private MemoryProfile _memoryProfile = null;
    private String _id = null;
    private Properties _versionProperties = null;
    private Dimension _portraitDisplaySpace = null;
    private Dimension _landscapeDisplaySpace = null;

    public enum MemoryProfile {
        LOW(180),
        MEDIUM(240),
        HIGH(Integer.MAX_VALUE);

        private final int _maxMemoryMB;

        private MemoryProfile(final int maxMemoryMB)
        {
            this._maxMemoryMB = maxMemoryMB;
        }
    }

    @Inject public DeviceUtils()
    {
    }

    /**
     * A unique number generated on the device. This number persists across app restarts, but not
     * across app re-installations or when the app's data is cleared.
     *
     * @return An ID for the device
     */
    public synchronized String getDeviceId()
    {
        if (_id == null) {
            SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("DevicePrefs",
                    Context.MODE_PRIVATE);
            _id = sharedPreferences.getString("deviceId", null);
            if (_id == null) {
                /* generate a random ID -- for our purposes, this should be good enough to ensure uniqueness */
                _id = UUID.randomUUID().toString();
                Editor editor = sharedPreferences.edit();
                editor.putString("deviceId", _id);
                editor.apply();
            }
        }
        return _id;
    }

    public String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        String model = Build.MODEL.toLowerCase(Locale.US);
        return model.startsWith(manufacturer) ? model : manufacturer + " " + model;
    }

    /**
     * Returns the orientation the device is currently in, based on the usable screen dimensions.
     *
     * @return the current device orientation
     * @see #getUsableScreenDimensions
     */
    public Orientation getCurrentOrientation()
    {
        Dimension orientationDimensions = getUsableScreenDimensions();
        if (orientationDimensions.width > orientationDimensions.height) {
            return Orientation.LANDSCAPE;
        }
        else {
            return Orientation.PORTRAIT;
        }
    }

    /**
     * Return the default orientation of the device. Note: This is _not_ whether the config is in
     * portrait or landscape, but the default orientation of the device. That is, if the device has
     * a default orientation of landscape, then this will return landscape regardless of whether
     * or not we're displaying in a landscape format.
     *
     * @return the default orientation of the device.
     */
    public Orientation getDefaultOrientation()
    {
        Configuration configuration = _resources.getConfiguration();
        int rotation = getCurrentRotation();
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                && configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Orientation.LANDSCAPE;
        }
        else {
            return Orientation.PORTRAIT;
        }
    }

    /**
     * Gets the display rotation. Normally, this should not be used; use the easier {@link
     * #getCurrentOrientation()} and {@link #getDefaultOrientation()} instead, unless you really
     * need to know about the orientation's details for some reason.
     *
     * @return The current rotation of the screen; one of {@link Surface#ROTATION_0},
     *         {@link Surface#ROTATION_90}, {@link Surface#ROTATION_180}, or
     *         {@link Surface#ROTATION_270}.
     */
    @SuppressWarnings("deprecation")
    public int getCurrentRotation()
    {
        WindowManager windowManager = (WindowManager)MainApplication.getAppContext().getSystemService(
                Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Sets the requested orientation of an activity.
     *
     * @param activity        The activity to set the orientation on
     * @param orientations    The orientations to allow the device to be in
     * @param lockIfStatement If true, this function will use the manifest to decide whether to
     *                        restrict the orientation. If the orientation is specified in the manifest,
     *                        we leave it unmodified.
     * @return true if the setting was changed; false if we did nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean setRequestedOrientation(final Activity activity, SupportedOrientations orientations,
            boolean lockIfStatement)
    {
        /* decide whether to lock the orientation using the manifest; if the orientation is specified
         * in the manifest then we'll leave the current setting alone. */
        if (lockIfStatement) {
            try {
                ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(
                        activity.getComponentName(),
                        PackageManager.GET_META_DATA);
                if (activityInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    return false;
                }
            }
            catch (PackageManager.NameNotFoundException ignored) {
                DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Unable to determine whether to lock the screen orientation.");
            }
        }

        /* The user-preference orientations are only available from JellyBean.2 on; older versions
         * fall back to the sensor-based ones. */
        final int requestedOrientation;
        switch (orientations) {
            case PORTRAIT_ONLY:
                DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to portrait.");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                }
                else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                }
                break;
            case LANDSCAPE_ONLY:
                DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to landscape.");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                }
                else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                }
                break;
            case BOTH:
                DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Permitting any device orientation.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
            default:
                throw new IllegalArgumentException("Unable to set device orientation to " + orientations);
        }
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.setRequestedOrientation(requestedOrientation);
                }
            }
        });
        return true;
    }

    public void setOrientationFromManifestLock(Activity activity)
    {
        try {
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                    PackageManager.GET_META_DATA);
            if (activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
            }
            else {
                setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
            }
        }
        catch (PackageManager.NameNotFoundException ignored) {
            DpsLog.e(DpsLogCategory.LIBRARY_VIEW, "Unable to determine whether to lock the screen orientation.");
        }
    }

    public String getMarketingVersion()
    {
        String marketingVersion = "";
        try {
            marketingVersion = MainApplication.getAppContext().getPackageManager().getPackageInfo(
                    MainApplication.getAppContext().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            /* The app isn't installed? */
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }
        return marketingVersion;
    }

    public String getApplicationId()
    {
        return MainApplication.getAppContext().getPackageName();
    }

    public String getClientVersion()
    {
        String projectVersion = readVersionProperty("project.version");
        String buildNumber = readVersionProperty("build.number");
        String gitHash = readVersionProperty("git.hash");

        return projectVersion.isEmpty() || buildNumber.isEmpty() || gitHash.isEmpty()
                ? ""
                : projectVersion +
                "." + buildNumber +
                "." + gitHash;
    }

    private String readVersionProperty(String property)
    {
        if (_versionProperties == null) {
            Properties lVersionProperties = new Properties();
            InputStream lVersionStream = null;
            try {
                lVersionStream = _resources.openRawResource(R.raw.version);
                lVersionProperties.load(lVersionStream);
            }
            catch (IOException e) {
                DpsLog.e(DpsLogCategory.SETTINGS, e, "Failed to load properties from version.properties");
                return "";
            }
            finally {
                if (lVersionStream != null) {
                    try {
                        lVersionStream.close();
                    }
                    catch (IOException ignored) {
                    }
                }
            }
            _versionProperties = lVersionProperties;
        }

        String value = _versionProperties.getProperty(property, "");

        /* If the build process didn't generate a value for the property, then give up on it */
        if (value.startsWith("${")) {
            value = "";
        }

        return value;
    }

    /**
     * Gets the usable bounds for the displays. Note: The primary use of this should be when
     * setting absolute bounds in libraries. If you have a view whose bounds you just want to fill
     * the container, there is no need to compute those bounds yourself.
     *
     * @return A Dimension containing the bounds.
     */
    @SuppressWarnings("deprecation")
    public Dimension getUsableScreenDimensions()
    {
        WindowManager windowManager = (WindowManager)MainApplication.getAppContext().getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Dimension selfBounds = new Dimension(metrics.widthPixels, metrics.heightPixels);
        return selfBounds;
    }

    /**
     * Gets the usable dimensions in portrait mode. If currently in portrait orientation, returns
     * the usable dimensions normally. If currently in landscape mode, returns the last recorded
     * portrait dimensions. If no recorded portrait dimensions exist, the current dimensions rotated
     * 90 degrees (i.e. flip width and height) are returned.
     *
     * @return The portrait screen bounds.
     */
    public Dimension getPortraitDisplaySpace()
    {
        Dimension currentSpace = getUsableScreenDimensions();
        if (getCurrentOrientation() == Orientation.PORTRAIT) {
            _portraitDisplaySpace = currentSpace;
        }
        else {
            if (_portraitDisplaySpace != null) {
                currentSpace = _portraitDisplaySpace;
            }
            else {
                currentSpace = new Dimension(currentSpace.height, currentSpace.width);
            }
        }
        return currentSpace;
    }

    /**
     * Gets the usable dimensions in landscape mode. If currently in landscape orientation, returns
     * the usable dimensions normally. If currently in portrait mode, returns the last recorded
     * landscape dimensions. If no recorded landscape dimensions exist, the current dimensions
     * rotated 90 degrees (i.e. flip width and height) are returned.
     *
     * @return The horizontally-aligned screen bounds.
     */
    public Dimension getLandscapeDisplaySpace()
    {
        Dimension currentSpace = getUsableScreenDimensions();
        if (getCurrentOrientation() == Orientation.LANDSCAPE) {
            _landscapeDisplaySpace = currentSpace;
        }
        else {
            if (_landscapeDisplaySpace != null) {
                currentSpace = _landscapeDisplaySpace;
            }
            else {
                currentSpace = new Dimension(currentSpace.height, currentSpace.width);
            }
        }
        return currentSpace;
    }

    /**
     * Gets the maximum memory that this device will allow the JVM to have
     *
     * @return the maximum memory in megabytes available to the device
     */
    public int getMaxMemory()
    {
        int maxMemoryMb = (int)(Runtime.getRuntime().maxMemory() / 1024 / 1024);

        /* Cap at the large memory class of the device */
        ActivityManager am = (ActivityManager)MainApplication.getApplication().getSystemService(
                Context.ACTIVITY_SERVICE);
        int memoryClass = am.getLargeMemoryClass();
        return Math.max(0, Math.min(memoryClass, maxMemoryMb));
    }

    /**
     * Get the current amount of memory the app is using. This is the delta between the total
     * memory allocated from the kernel to the app and the amount of that memory that is free.
     *
     * @return the current amount of memory in use in bytes
     */
    public int getCurrentMemoryUsage()
    {
        return (int)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isPrimaryUser()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final UserManager userManager = (UserManager)MainApplication.getAppContext().getSystemService(
                    Context.USER_SERVICE);
            if (userManager != null) {
                final long serialNumberForUser = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
                return serialNumberForUser == 0;
            }
        }
        /* Before API 17 there's no notion of user profiles, so the one and only user is the
         * primary user. */
        return true;
    }

    public String getEnv(String variable)
    {
        return System.getenv(variable);
    }

    /**
     * Returns whether navigation happens on a soft bar, i.e. the device has neither a hardware
     * back key nor a hardware home key.
     *
     * @return true if there is a soft bar with navigation buttons
     */
    public boolean hasSoftNavigationBar()
    {
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        return !hasBackKey && !hasHomeKey;
    }

    /**
     * Gets the soft navigation bar height.
     *
     * @return the soft navigation bar height in pixels, or 0 if the system doesn't define one
     */
    public int getSoftNavigationBarHeight()
    {
        int result = 0;
        final Resources resources = MainApplication.getAppContext().getResources();
        int softNavBarResId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (softNavBarResId > 0) {
            result = resources.getDimensionPixelSize(softNavBarResId);
        }
        return result;
    }

    /**
     * Immersive mode is enabled if we:

     * - are on Kit Kat or newer
     * - have a soft navigation bar
     *
     * @return True if immersive mode is enabled.
     */
    public boolean isImmersiveModeEnabled()
    {
        boolean result = false;
        if (DeviceUtils.this.hasSoftNavigationBar()) {
            result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        }
        return result;
    }
}
