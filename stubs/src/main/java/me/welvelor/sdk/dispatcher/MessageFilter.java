/* Stand-in for the device SDK's MessageFilter (the SDK is the maker's and not served): takes a raw
 * JSON message when every field of the filter stands in it with the same value, nested objects
 * compared the same way. */
package me.welvelor.sdk.dispatcher;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class MessageFilter implements IMessageFilter {
    private final JSONObject mFilter;

    public MessageFilter(JSONObject filter) {
        mFilter = filter;
    }

    @Override
    public boolean doFilter(String raw) {
        try {
            return matches(mFilter, new JSONObject(raw));
        } catch (JSONException e) {
            return false;
        }
    }

    private static boolean matches(JSONObject filter, JSONObject message) {
        Iterator<String> keys = filter.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object expected = filter.opt(key);
            Object actual = message.opt(key);
            if (expected instanceof JSONObject) {
                if (!(actual instanceof JSONObject) || !matches((JSONObject) expected, (JSONObject) actual)) {
                    return false;
                }
            } else if (actual == null || !String.valueOf(expected).equals(String.valueOf(actual))) {
                return false;
            }
        }
        return true;
    }
}
