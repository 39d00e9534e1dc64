/* Stand-in for the device SDK's NetworkMonitor (the SDK is the maker's and not served): tells its
 * observers when a connectivity broadcast finds the network on or off. */
package me.welvelor.sdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welvelor.sdk.utils.NetworkUtil;

public class NetworkMonitor extends BroadcastReceiver {
    private static final NetworkMonitor sInstance = new NetworkMonitor();

    private final List<NetObservable> mObservables = new CopyOnWriteArrayList<>();

    public static NetworkMonitor getInstance() {
        return sInstance;
    }

    public void add(NetObservable observable) {
        mObservables.add(observable);
    }

    public void remove(NetObservable observable) {
        mObservables.remove(observable);
    }

    /** Started by HekrSDK.init. */
    public void start(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean on = NetworkUtil.getConnectedType(context) != NetType.NONE;
        for (NetObservable observable : mObservables) {
            if (on) {
                observable.onNetOn();
            } else {
                observable.onNetOff();
            }
        }
    }
}
