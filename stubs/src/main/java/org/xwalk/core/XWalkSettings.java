/* Stand-in for Crosswalk's XWalkSettings (the web engine is not served here): keeps the cache mode. */
package org.xwalk.core;

public class XWalkSettings {
    public static final int LOAD_NO_CACHE = 2;

    private int mCacheMode;

    /**
     * Only stored; unlike Crosswalk, the cache mode changes no loading.
     */
    public void setCacheMode(int mode) {
        mCacheMode = mode;
    }
}
