// Stand-in for the ADMS media analytics SDK: takes what it is given and sends nothing.
package com.adobe.adms.mediameasurement;

import java.util.Hashtable;

public class ADMS_MediaMeasurement
{
    private static ADMS_MediaMeasurement _instance = null;

    public Hashtable<String, Object> contextDataMapping;
    public String trackVars;
    public String trackMilestones;
    public boolean segmentByMilestones;
    /**
     * Never called in this stub; the SDK calls it with the media state while tracking playback.
     */
    public ADMS_MediaMeasurementDelegate delegate;

    public static synchronized ADMS_MediaMeasurement sharedInstance()
    {
        if (_instance == null)
            _instance = new ADMS_MediaMeasurement();
        return _instance;
    }

    public void open(String name, double length, String playerName) { }

    public void play(String name, double offset) { }

    public void stop(String name, double offset) { }

    public void close(String name) { }

    public void track(String name) { }
}
