// Stand-in for the ADMS media analytics SDK's media state, as its delegate reads it.
package com.adobe.adms.mediameasurement;

public class ADMS_MediaState
{
    public String name;
    /** OPEN, MILESTONE, CLOSE or MONITOR. */
    public String mediaEvent;
    public double timePlayed;
}
