/* Stand-in for Crosswalk's XWalkJavascriptResult (the web engine is not served here): how a UI
 * client ends a page's dialog. */
package org.xwalk.core;

public interface XWalkJavascriptResult {
    void cancel();
}
