/* Stand-in for the device SDK's NetObservable (the SDK is the maker's and not served). */
package me.welvelor.sdk.monitor;

public interface NetObservable {
    void onNetOn();

    void onNetOff();
}
