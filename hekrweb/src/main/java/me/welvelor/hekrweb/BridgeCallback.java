/*
 * Callback through which a bridge handler sends its answer back.
 */
package me.welvelor.hekrweb;

/**
 * Receives the answer of the other side of a JavaScript bridge.
 */
public interface BridgeCallback {
    void callback(Object data);
}
