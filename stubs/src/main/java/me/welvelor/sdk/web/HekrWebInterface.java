/* Stand-in for the device SDK's HekrWebInterface (the SDK is the maker's and not served): the
 * screen that shows a device page. */
package me.welvelor.sdk.web;

import android.content.Context;

public interface HekrWebInterface {
    Context getContext();

    void onFinish();
}
