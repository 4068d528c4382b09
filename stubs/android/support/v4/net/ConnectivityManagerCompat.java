// Stand-in for the support library's ConnectivityManagerCompat (not in the support-v4 r6 jar), delegating to the framework.
package android.support.v4.net;

import android.net.ConnectivityManager;

public class ConnectivityManagerCompat
{
    public static boolean isActiveNetworkMetered(ConnectivityManager connectivityManager)
    {
        return connectivityManager.isActiveNetworkMetered();
    }
}
