/* Stand-in for the device SDK's HekrLanguageUtil (the SDK is the maker's and not served): the
 * language tag of the context's locale, such as en-US. */
package me.welvelor.sdk.utils;

import android.content.Context;

public class HekrLanguageUtil {

    public static String getLanguageTag(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }
}
