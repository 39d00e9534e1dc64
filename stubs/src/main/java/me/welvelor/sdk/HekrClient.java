/* Stand-in for the device SDK's cloud client (the cloud that commands devices is not here): the
 * host connects a host name, reads what was sent and plays the cloud's messages. */
package me.welvelor.sdk;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welvelor.sdk.dispatcher.IMessageFilter;
import me.welvelor.sdk.inter.HekrClientListener;
import me.welvelor.sdk.inter.HekrMsgCallback;

public class HekrClient {
    private final Set<String> mOnlineHosts = new HashSet<>();
    private final Map<HekrClientListener, String> mListeners = new LinkedHashMap<>();
    private final Map<IMessageFilter, HekrMsgCallback> mReceivers = new LinkedHashMap<>();
    private final SentMessages mSent = new SentMessages();

    public boolean isOnline(String host) {
        return mOnlineHosts.contains(host);
    }

    public void addHekrClientListener(HekrClientListener listener, String host) {
        mListeners.put(listener, host);
    }

    public void removeHekrClientListener(HekrClientListener listener, String host) {
        mListeners.remove(listener);
    }

    public void sendMessage(JSONObject message, HekrMsgCallback callback, String host) {
        mSent.add(message, callback);
    }

    public void receiveMessage(IMessageFilter filter, HekrMsgCallback callback) {
        mReceivers.put(filter, callback);
    }

    public void deceiveMessage(IMessageFilter filter) {
        mReceivers.remove(filter);
    }

    /** host: the connection to host opens, told to that host's listeners. */
    public void connect(String host) {
        if (mOnlineHosts.add(host)) {
            tell(host, true);
        }
    }

    /** host: the connection to host closes, told to that host's listeners. */
    public void disconnect(String host) {
        if (mOnlineHosts.remove(host)) {
            tell(host, false);
        }
    }

    private void tell(String host, boolean connected) {
        for (Map.Entry<HekrClientListener, String> entry : new ArrayList<>(mListeners.entrySet())) {
            if (entry.getValue().equals(host)) {
                if (connected) {
                    entry.getKey().onConnected();
                } else {
                    entry.getKey().onDisconnected();
                }
            }
        }
    }

    /** host: what was sent to the cloud, in order. */
    public List<JSONObject> getSentMessages() {
        return mSent.mMessages;
    }

    /** host: the cloud sends raw: to the sent message with its msgId, and to each receiver that takes it. */
    public void receive(String raw) {
        mSent.answer(raw);
        for (Map.Entry<IMessageFilter, HekrMsgCallback> entry : new ArrayList<>(mReceivers.entrySet())) {
            if (entry.getKey().doFilter(raw)) {
                entry.getValue().onReceived(raw);
            }
        }
    }
}
