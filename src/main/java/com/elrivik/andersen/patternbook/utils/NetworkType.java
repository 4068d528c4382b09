/*
 * Classifies the active data connection as mobile, Wi-Fi or unknown. getNetworkType maps a
 * NetworkInfo's ConnectivityManager type onto one of the three constants. Each constant carries a
 * lowercase label, which toString returns.
 */
package com.elrivik.andersen.patternbook.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Enumerated type for defining data network types
 */
public enum NetworkType
{
    /**
     * toString gives these labels, not the constant names, so valueOf needs "WIFI" and will not
     * accept "wifi".
     */
    UNKNOWN ("unknown"),
    MOBILE ("mobile"),
    WIFI ("wifi");

    //--------------------------------------------------
    // MEMBERS
    //--------------------------------------------------
    String _jsName;

    //--------------------------------------------------
    // CONSTRUCTION
    //--------------------------------------------------
    NetworkType(String jsName)
    {
        _jsName = jsName;
    }

    //--------------------------------------------------
    // PUBLIC API - Object
    //--------------------------------------------------
    @Override
    public String toString()
    {
        return _jsName;
    }

    //--------------------------------------------------
    // PUBLIC API
    //--------------------------------------------------
    public static NetworkType getNetworkType(NetworkInfo networkInfo)
    {
        NetworkType type;

        // A missing NetworkInfo, as returned when no network is active, counts as UNKNOWN.
        if(networkInfo == null)
        {
            type = NetworkType.UNKNOWN;
        }
        else
        {
            switch (networkInfo.getType())
            {
                // All five mobile variants collapse into MOBILE.
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    type = MOBILE;
                    break;

                // WiMAX is grouped with Wi-Fi.
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    type = WIFI;
                    break;

                // Any other type, for example TYPE_ETHERNET or TYPE_BLUETOOTH, yields UNKNOWN.
                default:
                    type = UNKNOWN;
                    break;
            }
        }

        return type;
    }
}
