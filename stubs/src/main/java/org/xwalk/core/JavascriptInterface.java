/* Stand-in for Crosswalk's JavascriptInterface (the web engine is not served here): marks a
 * method of an added JavaScript interface that a page's script may call. */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
