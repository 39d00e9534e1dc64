/*
 * Escaping helper for putting JSON text inside a javascript: command.
 */
package me.welvelor.hekrweb.utils;

public class BridgeUtil {

    /**
     * Escapes text for a single-quoted JavaScript string literal whose value is then given to
     * JSON.parse: the escapes of the JSON text are escaped again, so they reach JSON.parse as they
     * were.
     */
    public static String doubleEscapeString(String javascript) {
        // Backslashes are replaced first so the ones added for quotes and line breaks are not
        // doubled again. For example, it's becomes it\'s, and a newline becomes \n.
        return javascript.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }
}
