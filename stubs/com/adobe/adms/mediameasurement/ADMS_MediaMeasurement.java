// Stand-in for the ADMS media analytics SDK: records what it is given, sends nothing.
package com.adobe.adms.mediameasurement;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ADMS_MediaMeasurement
{
    private static final int MAX_RECORDED = 100;

    private static ADMS_MediaMeasurement _instance = null;

    public Hashtable<String, Object> contextDataMapping;
    public String trackVars;
    public String trackMilestones;
    public boolean segmentByMilestones;
    public ADMS_MediaMeasurementDelegate delegate;

    private final List<String> _calls = new ArrayList<>();

    public static synchronized ADMS_MediaMeasurement sharedInstance()
    {
        if (_instance == null)
            _instance = new ADMS_MediaMeasurement();
        return _instance;
    }

    public void open(String name, double length, String playerName) { record("open", name, length, playerName); }

    public void play(String name, double offset) { record("play", name, offset); }

    public void stop(String name, double offset) { record("stop", name, offset); }

    public void close(String name) { record("close", name); }

    public void track(String name) { record("track", name); }

    /** The calls recorded, as "call name args…" lines, oldest first (the last MAX_RECORDED). */
    public synchronized List<String> getCalls()
    {
        return new ArrayList<>(_calls);
    }

    private synchronized void record(Object... call)
    {
        if (_calls.size() == MAX_RECORDED)
            _calls.remove(0);
        _calls.add(TextUtils.join(" ", call));
    }
}
