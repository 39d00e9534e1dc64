/*
 * XWalkResourceClient bound to the given view, adding no behaviour of its own.
 */
package me.welvelor.hekrweb;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

class ResourceClient extends XWalkResourceClient {

    ResourceClient(XWalkView xwalkView) {
        super(xwalkView);
    }
}
