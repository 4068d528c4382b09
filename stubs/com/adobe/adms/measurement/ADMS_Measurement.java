// Stand-in for the ADMS analytics SDK: takes what it is given and sends nothing.
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public class ADMS_Measurement
{
    private static ADMS_Measurement _instance = null;

    public static synchronized ADMS_Measurement sharedInstance(Context context)
    {
        if (_instance == null)
            _instance = new ADMS_Measurement();
        return _instance;
    }

    public void startActivity(Activity activity)
    {
    }

    public void stopActivity()
    {
    }

    public void setProducts(String products) { }

    public void setAppState(String appState) { }

    public void setEvents(String events) { }

    public void setEvar(int eVarNumber, String value) { }

    public void setProp(int propNumber, String value) { }

    public void setVisitorID(String visitorId) { }

    public void setCharSet(String charSet) { }

    public void setCurrencyCode(String currencyCode) { }

    public void setOfflineTrackingEnabled(boolean enabled) { }

    public void configureMeasurement(String reportSuiteID, String trackingServer)
    {
    }

    /**
     * In this stub, track() sends nothing and ignores every value set before it, unlike the ADMS
     * SDK, which sends a tracking hit to the configured server.
     */
    public void track()
    {
    }

    public void trackLink(String url, String name, String type, Hashtable<String, Object> variables, Hashtable<String, Object> contextDataVars)
    {
    }
}
