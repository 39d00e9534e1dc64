/* Stand-in for the device SDK's HekrLANStatusListener (the SDK is the maker's and not served). */
package me.welvelor.sdk.inter;

public interface HekrLANStatusListener {
    void onStatusChanged(boolean enable);

    void onDeviceStatusChanged(String devTid);

    void onDeviceStatusError(String devTid, int code, String message);
}
