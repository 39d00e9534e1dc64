package me.welvelor.hekrweb;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import me.welvelor.hekrweb.utils.BridgeUtil;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.HekrSDK;
import me.welvelor.sdk.IHekrDeviceClient;
import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.monitor.NetType;
import me.welvelor.sdk.utils.HekrCodeUtil;
import me.welvelor.sdk.utils.HekrCommonUtil;
import me.welvelor.sdk.utils.LogUtil;
import me.welvelor.sdk.utils.MessageCounter;
import me.welvelor.sdk.utils.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xwalk.core.JavascriptInterface;

/**
 * This class provides a handler to interact between JS and java code.
 *
 * For example:
 * <ul>
 *  <li>Calling java code from JS</li>
 *  <li>Calling JS code from java</li>
 * </ul>
 *
 */
class HekrWebBridge2 implements Serializable, IHekrWebBridge {

    private static final String TAG = HekrWebBridge2.class.getSimpleName();
    private static final long serialVersionUID = -6104743252737638559L;

    private HekrXWalkView mXWalkView;
    private BridgeHandler mMessageHandler;
    private Map<String, BridgeHandler> mMessageHandlers;
    private Handler mHandler;

    HekrWebBridge2(Context context, HekrXWalkView webView, BridgeHandler messageHandler) {
        this.mHandler = new Handler(context.getMainLooper());
        this.mXWalkView = webView;
        this.mMessageHandler = messageHandler;
        this.mMessageHandlers = new HashMap<>();
    }

    @Override
    public void registerHandler(String handlerName, BridgeHandler bridgeHandler) {
        mMessageHandlers.put(handlerName, bridgeHandler);
    }

    /**
     * call javascript
     */
    private void _callbackJs(String handlerName, Object data) {

        if (data != null) {
            String message = data.toString();
            _dispatchMessage(handlerName, message);
        }
    }

    /**
     * send data callback to JS
     */
    private void _sendData(String handlerName, Object data) {

        if (data != null) {
            String message = data.toString();
            LogUtil.d(TAG, "Send data to Js2: " + message);
            _dispatchMessage(handlerName, message);
        }
    }

    @Override
    public void callHandler(String handlerName, Object data) {
        callHandler(handlerName, data, null);
    }

    @Override
    public void callHandler(String handlerName, Object data, BridgeCallback responseCallback) {
        _sendData(handlerName, data);
    }

    @Override
    public void removeAllHandlers() {
        mMessageHandlers.clear();
    }

    /**
     * handle message from JS, the response is dispatched as the Js event returnName
     */
    private void _handleMessageFromJs(String handlerName, String returnName, final String data) {
        BridgeHandler handler;
        if (null != handlerName) {
            handler = mMessageHandlers.get(handlerName);
            if (null == handler) {
                LogUtil.e(TAG, "No handler for " + handlerName);
                return;
            }
        } else {
            handler = mMessageHandler;
        }

        try {
            final BridgeCallback finalResponseCallback = new CallbackJs(returnName);
            if (!TextUtils.equals(handlerName, "log")) {
                LogUtil.d(TAG, "Js2 call\nhandle name: "
                        + handlerName + "\ndata: " + data + "\ncallback: " + finalResponseCallback);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Object json;
                    try {
                        json = new JSONTokener(data).nextValue();
                        if (json instanceof JSONObject) {
                            JSONObject Object = new JSONObject(data);
                            handler.handle(Object, finalResponseCallback);
                        } else if (json instanceof JSONArray) {
                            LogUtil.d(TAG, "JsonArray, no callback");
                        } else {
                            handler.handle(data, finalResponseCallback);
                        }
                    } catch (JSONException e) {
                        handler.handle(data, finalResponseCallback);
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 注意josn对/转义
     * @param message
     */
    private void _dispatchMessage(String handlerName, String message) {
        if (TextUtils.isEmpty(message)) {
            // 容错
            message = "{}";
        }

        final String javascriptCommand =
                String.format("javascript:var event = new CustomEvent('%s');" +
                                "event.initCustomEvent('%s', false, false, JSON.parse('%s'));" +
                                "document.dispatchEvent(event);",
                        handlerName, handlerName, BridgeUtil.doubleEscapeString(message));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    if (mXWalkView != null && !TextUtils.isEmpty(javascriptCommand)) {

                        LogUtil.d(TAG, "Js command: " + javascriptCommand);

                        mXWalkView.loadUrl(javascriptCommand);
                    }
                }catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });
    }


    private class CallbackJs implements BridgeCallback {

        private String handlerName;

        CallbackJs(String handlerName) {

            this.handlerName = handlerName;
        }

        @Override
        public void callback(Object data) {

            LogUtil.d(TAG, "Js2 callback\ndata: " + data + "\ncallback: " + this);

            _callbackJs(handlerName, data);
        }
    }

    /**
     * 获取平台
     * @return
     */
    @JavascriptInterface
    public String getPlatform() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("platform", "Android");
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    /**
     * 获取用户信息
     * @return
     */
    @JavascriptInterface
    public String getUser() {
        String token = Hekr.getHekrUser().getToken();
        String uid = Hekr.getHekrUser().getUserId();
        String name = "";
        String lang = HekrCodeUtil.getLanguageTag(mXWalkView.getContext());
        String IMEI = HekrCommonUtil.getHEKRIMEI(HekrSDK.getContext());
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("token", token);
            jsonObject.putOpt("uid", uid);
            jsonObject.putOpt("name", name);
            jsonObject.putOpt("lang", lang);
            jsonObject.putOpt("appTid", IMEI + "web");
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    /**
     * 获取设备信息
     * @param devTid
     * @param subDevTid
     * @return
     */
    @JavascriptInterface
    public String getDevice(String devTid, String subDevTid) {
        HekrWebBean bean = mXWalkView.getHekrWebClient().getHekrWebBean();
        String device = bean.getDeviceInfo();
        if (!TextUtils.isEmpty(device)) {
            return compatDeviceInfo(device);
        }
        return "{}";
    }

    /**
     * 发送控制指令
     * @param data
     */
    @JavascriptInterface
    public void send(String data) {
        _handleMessageFromJs("send", "notifyDevEvent", data);
    }

    /**
     * 获取协议
     * @param devTid
     * @return
     */
    @JavascriptInterface
    public String getProtocol(String devTid) {
        HekrWebBean bean = mXWalkView.getHekrWebClient().getHekrWebBean();
        String protocol = bean.getProtocol();
        if (!TextUtils.isEmpty(protocol)) {
            return protocol;
        }
        return "{}";
    }

    /**
     * 获取网络状态
     * @return
     */
    @JavascriptInterface
    public String getNetwork() {
        NetType type = NetworkUtil.getConnectedType(mXWalkView.getContext());
        try {
            JSONObject jsonObject = new JSONObject();
            if (type == NetType.WIFI) {
                jsonObject.put("network", "WiFi");
            } else if (type == NetType.MOBILE) {
                jsonObject.put("network", "WWAN");
            } else {
                jsonObject.put("network", "NotReachable");
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    /**
     * 获取控制权状态
     * @return
     */
    @JavascriptInterface
    public String getControl() {
        try {
            JSONObject jsonObject = new JSONObject();
            if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                jsonObject.put("mode", "LAN");
                jsonObject.put("online", false);
                HekrWebBean bean = mXWalkView.getHekrWebClient().getHekrWebBean();
                if (bean != null) {
                    String devTid = bean.getDevTid();
                    IHekrDeviceClient deviceClient = Hekr.getHekrLANControl().getDeviceClient(devTid);
                    if (deviceClient != null) {
                        boolean isOnline = deviceClient.isOnline();
                        jsonObject.put("online", isOnline);
                    }
                }
            } else {
                jsonObject.put("mode", "Cloud");
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    @JavascriptInterface
    public void open(String url, boolean system) {
    }

    @JavascriptInterface
    public void close() {
        _handleMessageFromJs("close", "", "");
    }

    @JavascriptInterface
    public void takePhoto(String source) {
        _handleMessageFromJs("photo", "notifyPhoto", source);
    }

    @JavascriptInterface
    public void log(String msg) {
        LogUtil.d(TAG, msg);
    }

    @JavascriptInterface
    public void setStateBarColor(String color) {
        _handleMessageFromJs("color", "", color);
    }

    @JavascriptInterface
    public int getMsgId() {
        return MessageCounter.increaseCount();
    }

    /**
     * 兼容子设备协议
     */
    private String compatDeviceInfo(String deviceInfo) {
        try {
            JSONObject jsonObject = new JSONObject(deviceInfo);
            if (jsonObject.has("devType") &&
                    TextUtils.equals(jsonObject.getString("devType"), "SUB")) {
                // 顶层的devTid是子设备真实的devTid，换成父设备的devTid
                if (jsonObject.has("devTid")) {
                    jsonObject.putOpt("subDevTid", jsonObject.getString("devTid"));
                }
                jsonObject.putOpt("devTid", jsonObject.getString("parentDevTid"));
                if (jsonObject.has("parentCtrlKey")) {
                    jsonObject.putOpt("ctrlKey", jsonObject.getString("parentCtrlKey"));
                }
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

}
