/* Stand-in for Crosswalk's XWalkWebResourceRequest (the web engine is not served here). */
package org.xwalk.core;

import android.net.Uri;

public interface XWalkWebResourceRequest {
    Uri getUrl();
}
