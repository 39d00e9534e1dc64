/* Stand-in for the device SDK's AndroidErrorMap (the SDK is the maker's and not served): the
 * message of each error code that the SDK reports. */
package me.welvelor.sdk.utils;

import java.util.HashMap;
import java.util.Map;

public class AndroidErrorMap {
    public static final Map<Integer, String> errMap = new HashMap<>();

    static {
        errMap.put(30001, "Web page failed to load");
    }
}
