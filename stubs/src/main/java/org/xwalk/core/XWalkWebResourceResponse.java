/* Stand-in for Crosswalk's XWalkWebResourceResponse (the web engine is not served here): what a
 * resource client answers for a request instead of the network. */
package org.xwalk.core;

import java.io.InputStream;

public class XWalkWebResourceResponse {
    private final String mMimeType;
    private final String mEncoding;
    private final InputStream mData;

    XWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
        mMimeType = mimeType;
        mEncoding = encoding;
        mData = data;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getEncoding() {
        return mEncoding;
    }

    public InputStream getData() {
        return mData;
    }
}
