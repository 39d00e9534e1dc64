/* Stand-in for the device SDK's HekrWebActionListener (the SDK is the maker's and not served):
 * what the app hears of its device page. */
package me.welvelor.sdk.inter;

public interface HekrWebActionListener {
    void onPageStarted(String url);

    void onProgressChanged(int progress);

    void onPageFinished(String url);

    void onPageError(int errorCode, String errorMessage);

    boolean shouldOverrideUrlLoading(String url);

    void onAllPageClosed();

    void openScan(int requestCode);

    void takePhoto(String key);

    void onJumpNative(String url);

    void onGetBackgroundColor(String color);
}
