/*
 * Handlers get a JSONObject when the data is a JSON object, and the raw text otherwise.
 */
package me.welvelor.hekrweb;

/**
 * Handles a call from the page's JavaScript; the answer, if any, goes back through callback.
 */
public interface BridgeHandler {
    void handle(Object data, BridgeCallback callback);
}
