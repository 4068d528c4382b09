package com.elrivik.andersen.patternbook.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.analytics.TrackerService;
import com.elrivik.andersen.patternbook.analytics.UrlDestination;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class to handle general external intents and uris. Use this instead of
 * {@link UriUtils} whenever possible, as this class makes it possible for tracking services to
 * detect content events unrelated to an article.
 */
@Singleton
public class ExternalIntentHandler
{
    @Inject
    TrackerService _trackerService;

    public ExternalIntentHandler()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Will handle a URI using the proper intent and track it as analytics.
     * 
     * @param uri The URI to handle.
     * @param urlText The text of the link - if available.
     * @param overlayType The overlay type if the link is associated with one.
     * @return True if the URI was successfully handled. False otherwise.
     */
    public boolean handleUriWithAnalytics(Uri uri, String urlText, OverlayType overlayType)
    {
        if (UriUtils.isHttpUri(uri))
        {
            // We shouldn't track when the activity is null.
            if (MainApplication.getCurrentActivity() != null)
            {
                _trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER,
                        urlText, overlayType);
            }
        }
        else
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
        }

        return handleUri(uri);
    }

    /**
     * Will handle a URI using the proper external intent. Local HTML files are opened in the
     * Chrome or AOSP default browser.
     * 
     * @param uri The URI to load.
     * @return True if the URI was successfully handled. False otherwise.
     */
    public boolean handleUri(final Uri uri)
    {
        boolean isHandled;
        final String mimeType = UriUtils.getMimeType(uri);

        // Attempt to handle HTML files
        if (UriUtils.isFileUri(uri) && mimeType != null
                && mimeType.toLowerCase(Locale.ENGLISH).contains("html"))
        {
            final Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
            chromeIntent.setDataAndType(uri, mimeType);
            chromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");

            final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setDataAndType(uri, mimeType);
            browserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            isHandled = handleIntent(chromeIntent) || handleIntent(browserIntent);
        }

        // Other URI types
        else
        {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            isHandled = handleIntent(intent);
        }

        if (!isHandled)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }

        return isHandled;
    }

    /**
     * Checks if there is an activity that can handle the specified URI.
     * 
     * @param uri The URI to check
     * @return True if there is an activity that can handle the specified URI.
     */
    public boolean canHandleUri(Uri uri)
    {
        boolean canHandle = false;
        if (uri != null)
        {
            Context context = MainApplication.getCurrentActivity();
            if (context != null)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                List<ResolveInfo> resolveInfoList =
                        context.getPackageManager().queryIntentActivities(intent, 0);
                if (resolveInfoList != null && !resolveInfoList.isEmpty())
                {
                    canHandle = true;
                }
            }
        }
        return canHandle;
    }

    /**
     * Handles a URI by starting an activity using the provided intent. This uses the current
     * Activity to start the Intent.
     *
     * @param intent The intent.
     * @return True if the intent was able to be started.
     */
    public boolean handleIntent(final Intent intent)
    {
        boolean isHandled = false;

        Activity activity = MainApplication.getCurrentActivity();
        if (activity == null)
        {
            // We don't have a foreground activity to open this.
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER,
                    "No context available for the external intent: " + intent.getDataString());
        }
        else
        {
            isHandled = handleIntent(intent, activity);
        }

        return isHandled;
    }

    /**
     * Handles a URI by starting an activity using the provided intent and context.
     * 
     * @param intent The intent
     * @param context The context
     * @return True if the intent was able to be started.
     */
    private boolean handleIntent(final Intent intent, final Context context)
    {
        boolean isHandled = false;

        // Only open up an activity if that activity can indeed handle the intent.
        final List<ResolveInfo> resolveInfoList =
                context.getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfoList != null && !resolveInfoList.isEmpty())
        {
            try
            {
                context.startActivity(intent);
            }
            catch (final ActivityNotFoundException e)
            {
                // Not sure this would ever happen, but just in case
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }
            isHandled = true;
        }
        else
        {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER,
                    "No activities available that can perform intent: " + intent.getDataString());
        }

        return isHandled;
    }

}
