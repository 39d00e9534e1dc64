/* Stand-in for the device SDK's AppIdUtil (the SDK is the maker's and not served): one random id
 * per install, 64 hex digits, kept in SharedPreferences. */
package me.welvelor.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class AppIdUtil {
    private static final String PREFERENCES = "hekr_sdk";
    private static final String KEY_APP_ID = "app_id";

    public static synchronized String getAppId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String appId = preferences.getString(KEY_APP_ID, null);
        if (appId == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format("%02x", b));
            }
            appId = builder.toString();
            preferences.edit().putString(KEY_APP_ID, appId).apply();
        }
        return appId;
    }
}
