/* Stand-in for Crosswalk's XWalkPreferences (the web engine is not served here): keeps the values set. */
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";
    public static final String ALLOW_UNIVERSAL_ACCESS_FROM_FILE = "allow-universal-access-from-file";

    private static final Map<String, Boolean> sValues = new HashMap<>();

    /**
     * Only records the value; unlike Crosswalk, nothing in the engine changes.
     */
    public static synchronized void setValue(String key, boolean enabled) {
        sValues.put(key, enabled);
    }

    /** host: the value last set for key (false when none was). */
    public static synchronized boolean getValue(String key) {
        return Boolean.TRUE.equals(sValues.get(key));
    }
}
