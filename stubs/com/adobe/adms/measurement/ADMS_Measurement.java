// Stand-in for the ADMS analytics SDK: records what it is given, sends nothing.
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ADMS_Measurement
{
    private static final int MAX_RECORDED = 100;

    private static ADMS_Measurement _instance = null;

    /** Values staged by the setters; every track call records a copy of them. */
    private final Map<String, Object> _staged = new LinkedHashMap<>();

    private final List<Map<String, Object>> _tracked = new ArrayList<>();

    public static synchronized ADMS_Measurement sharedInstance(Context context)
    {
        if (_instance == null)
            _instance = new ADMS_Measurement();
        return _instance;
    }

    public void startActivity(Activity activity)
    {
        stage("activity", activity != null ? activity.getClass().getName() : null);
    }

    public void stopActivity()
    {
        stage("activity", null);
    }

    public void setProducts(String products) { stage("products", products); }

    public void setAppState(String appState) { stage("appState", appState); }

    public void setEvents(String events) { stage("events", events); }

    public void setEvar(int eVarNumber, String value) { stage("eVar" + eVarNumber, value); }

    public void setProp(int propNumber, String value) { stage("prop" + propNumber, value); }

    public void setVisitorID(String visitorId) { stage("visitorID", visitorId); }

    public void setCharSet(String charSet) { stage("charSet", charSet); }

    public void setCurrencyCode(String currencyCode) { stage("currencyCode", currencyCode); }

    public void setOfflineTrackingEnabled(boolean enabled) { stage("offlineTrackingEnabled", enabled); }

    public void configureMeasurement(String reportSuiteID, String trackingServer)
    {
        stage("reportSuiteID", reportSuiteID);
        stage("trackingServer", trackingServer);
    }

    public synchronized void track()
    {
        record(new LinkedHashMap<>(_staged));
    }

    public synchronized void trackLink(String url, String name, String type, Hashtable<String, Object> variables, Hashtable<String, Object> contextDataVars)
    {
        Map<String, Object> call = new LinkedHashMap<>(_staged);
        call.put("linkURL", url);
        call.put("linkName", name);
        call.put("linkType", type);
        if (variables != null)
            call.putAll(variables);
        if (contextDataVars != null)
            call.put("contextData", new LinkedHashMap<>(contextDataVars));
        record(call);
    }

    /** The calls track and trackLink recorded, oldest first (the last MAX_RECORDED). */
    public synchronized List<Map<String, Object>> getTrackedCalls()
    {
        return new ArrayList<>(_tracked);
    }

    private synchronized void stage(String name, Object value)
    {
        _staged.put(name, value);
    }

    private void record(Map<String, Object> call)
    {
        if (_tracked.size() == MAX_RECORDED)
            _tracked.remove(0);
        _tracked.add(call);
    }
}
