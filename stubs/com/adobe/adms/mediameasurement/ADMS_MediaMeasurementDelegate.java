// Stand-in for the ADMS media analytics SDK's delegate interface.
package com.adobe.adms.mediameasurement;

import com.adobe.adms.measurement.ADMS_Measurement;

public interface ADMS_MediaMeasurementDelegate
{
    void ADMS_MediaMeasurementMonitor(ADMS_Measurement sender, ADMS_MediaState mediaState);
}
