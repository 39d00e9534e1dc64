/* Stand-in for the device SDK's LogUtil (the SDK is the maker's and not served): logs to
 * android.util.Log. */
package me.welvelor.sdk.utils;

import android.util.Log;

public class LogUtil {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
