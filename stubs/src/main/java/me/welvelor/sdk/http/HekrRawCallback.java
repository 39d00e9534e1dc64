/* Stand-in for the device SDK's HekrRawCallback (the SDK is the maker's and not served). */
package me.welvelor.sdk.http;

public interface HekrRawCallback {
    void onSuccess(int httpCode, byte[] responseBody);

    void onError(int httpCode, byte[] errorResponse);
}
