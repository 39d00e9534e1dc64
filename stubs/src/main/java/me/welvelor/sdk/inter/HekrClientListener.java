/* Stand-in for the device SDK's HekrClientListener (the SDK is the maker's and not served). */
package me.welvelor.sdk.inter;

public interface HekrClientListener {
    void onConnected();

    void onDisconnected();
}
