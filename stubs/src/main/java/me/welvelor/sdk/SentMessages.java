/* Part of the device SDK's stand-ins: the messages sent to the cloud or a LAN device, kept for the
 * host, each with a msgId and the callback that the answer with that msgId reaches. */
package me.welvelor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welvelor.sdk.inter.HekrMsgCallback;
import me.welvelor.sdk.utils.MessageCounter;

class SentMessages {
    final List<JSONObject> mMessages = new ArrayList<>();
    private final Map<Integer, HekrMsgCallback> mCallbacks = new HashMap<>();

    void add(JSONObject message, HekrMsgCallback callback) {
        try {
            if (!message.has("msgId")) {
                message.put("msgId", MessageCounter.increaseCount());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mMessages.add(message);
        mCallbacks.put(message.optInt("msgId"), callback);
    }

    /** Gives raw to the callback of the sent message with its msgId. */
    void answer(String raw) {
        HekrMsgCallback callback;
        try {
            callback = mCallbacks.remove(new JSONObject(raw).optInt("msgId", -1));
        } catch (JSONException e) {
            return;
        }
        if (callback != null) {
            callback.onReceived(raw);
        }
    }
}
