/* Stand-in for the device SDK's HekrMsgCallback (the SDK is the maker's and not served). */
package me.welvelor.sdk.inter;

public interface HekrMsgCallback {
    void onReceived(String raw);

    void onTimeout();

    void onError(int errorCode, String errorMessage);
}
