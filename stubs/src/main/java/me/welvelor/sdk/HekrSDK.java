/* Stand-in for the device SDK's HekrSDK (the SDK is the maker's and not served). init, called by
 * the host as an app would, keeps the app context, starts the network monitor and gives the SDK
 * new stand-ins for the user, the cloud client and LAN control. */
package me.welvelor.sdk;

import android.content.Context;

import me.welvelor.sdk.monitor.NetworkMonitor;

public class HekrSDK {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        Hekr.init();
        NetworkMonitor.getInstance().start(sContext);
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isTestSite() {
        return Constants.isTestSite();
    }
}
