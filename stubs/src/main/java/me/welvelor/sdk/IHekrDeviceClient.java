/* Stand-in for the device SDK's IHekrDeviceClient (the SDK is the maker's and not served): one
 * device reached over the LAN. */
package me.welvelor.sdk;

import org.json.JSONObject;

import me.welvelor.sdk.inter.HekrMsgCallback;

public interface IHekrDeviceClient {
    boolean isOnline();

    void sendMessage(JSONObject message, HekrMsgCallback callback);
}
