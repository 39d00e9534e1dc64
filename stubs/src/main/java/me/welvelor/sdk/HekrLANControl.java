/* Stand-in for the device SDK's LAN control (no LAN devices are here): the host switches it and
 * adds devices, each answered by a Device that the host drives. */
package me.welvelor.sdk;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welvelor.sdk.inter.HekrLANStatusListener;
import me.welvelor.sdk.inter.HekrMsgCallback;

public class HekrLANControl {
    private final List<HekrLANStatusListener> mListeners = new ArrayList<>();
    private final Map<String, Device> mDevices = new HashMap<>();
    private boolean mEnabled;

    public boolean isLANControlEnabled() {
        return mEnabled;
    }

    public IHekrDeviceClient getDeviceClient(String devTid) {
        return mDevices.get(devTid);
    }

    public void addLANStatusChangeListener(HekrLANStatusListener listener) {
        mListeners.add(listener);
    }

    public void removeLANStatusChangeListener(HekrLANStatusListener listener) {
        mListeners.remove(listener);
    }

    /** host: LAN control is switched on or off. */
    public void setLANControlEnabled(boolean enabled) {
        mEnabled = enabled;
        for (HekrLANStatusListener listener : new ArrayList<>(mListeners)) {
            listener.onStatusChanged(enabled);
        }
    }

    /** host: a device is found on the LAN, offline until the host says otherwise. */
    public Device addDevice(String devTid) {
        Device device = new Device(devTid);
        mDevices.put(devTid, device);
        return device;
    }

    public class Device implements IHekrDeviceClient {
        private final String mDevTid;
        private final SentMessages mSent = new SentMessages();
        private boolean mOnline;

        Device(String devTid) {
            mDevTid = devTid;
        }

        @Override
        public boolean isOnline() {
            return mOnline;
        }

        @Override
        public void sendMessage(JSONObject message, HekrMsgCallback callback) {
            mSent.add(message, callback);
        }

        /** host: the device's connection opens or closes. */
        public void setOnline(boolean online) {
            mOnline = online;
            for (HekrLANStatusListener listener : new ArrayList<>(mListeners)) {
                listener.onDeviceStatusChanged(mDevTid);
            }
        }

        /** host: what was sent to the device, in order. */
        public List<JSONObject> getSentMessages() {
            return mSent.mMessages;
        }

        /** host: the device answers the sent message with raw's msgId. */
        public void answer(String raw) {
            mSent.answer(raw);
        }
    }
}
