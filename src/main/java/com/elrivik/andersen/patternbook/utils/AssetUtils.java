/*
 * Answers whether optional HTML content ships in the app's assets by listing an asset folder and
 * looking for an index.html entry. Both checks use the injected Context and report false, after
 * logging, when the listing throws an IOException.
 */
package com.elrivik.andersen.patternbook.utils;

import android.content.Context;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils
{

    private Context _context;

    @Inject
    public AssetUtils(Context context)
    {
        this._context = context;
    }

    /**
     * Simple check to return whether an EntitlementBanner should be shown or not.
     */
    public boolean evaluateBannerAvailability()
    {

        boolean result = false;

        try
        {
            // Only direct entries of the banner folder are listed, and the name must match
            // index.html exactly, case included.
            String[] assetFiles = _context.getAssets().list("banner");

            for (String file : assetFiles)
            {
                if ("index.html".equals(file))
                {
                    result = true;
                    break;
                }
            }
        } catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
        }

        return result;
    }

    /**
     * Simple check for whether the html library is available to access.
     */
    public boolean isHtmlLibraryAvailable()
    {

        boolean result = false;

        try
        {

            String[] list = _context.getAssets().list("library");

            // The same test as the banner check, done with a list lookup instead of a loop.
            result = Arrays.asList(list).contains("index.html");
        } catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
        }

        return result;
    }
}
