/*
 * Shared bridge contract: register named Java handlers, call JS handlers with an optional reply,
 * and clear all handlers.
 */
package me.welvelor.hekrweb;

interface IHekrWebBridge {
    void registerHandler(String handlerName, BridgeHandler bridgeHandler);
    void callHandler(String handlerName, Object data);
    void callHandler(String handlerName, Object data, BridgeCallback responseCallback);
    void removeAllHandlers();
}
