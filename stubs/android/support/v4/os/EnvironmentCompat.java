// Stand-in for the support library's EnvironmentCompat (not in the support-v4 r6 jar), delegating to the framework.
package android.support.v4.os;

import android.os.Environment;

import java.io.File;

public class EnvironmentCompat
{
    /** The storage state of the volume holding path; MEDIA_UNKNOWN when no volume is known for it. */
    public static String getStorageState(File path)
    {
        String state = Environment.getExternalStorageState(path);
        return state != null ? state : Environment.MEDIA_UNKNOWN;
    }
}
