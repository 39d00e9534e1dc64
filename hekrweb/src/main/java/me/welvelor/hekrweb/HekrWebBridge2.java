/*
 * Exposes @JavascriptInterface methods to the page's script. Queries such as getUser, getDevice,
 * getProtocol, getNetwork and getControl answer at once with JSON text, built from SDK state and
 * the client's HekrWebBean. Actions such as send, open, close and takePhoto go through
 * _handleMessageFromJs. That method picks a BridgeHandler by name and posts the call to the main
 * looper. A handler answers through a CallbackJs, which goes through _callbackJs and
 * _dispatchMessage: these post a javascript: url that fires a CustomEvent named after the callback
 * id. The map of named handlers and the default handler passed to the constructor are the state
 * these paths share.
 */
package me.welvelor.hekrweb;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import me.welvelor.hekrweb.utils.BridgeUtil;
import me.welvelor.sdk.CloudDomainType;
import me.welvelor.sdk.Constants;
import me.welvelor.sdk.DeviceType;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.HekrSDK;
import me.welvelor.sdk.IHekrDeviceClient;
import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.monitor.NetType;
import me.welvelor.sdk.utils.AppIdUtil;
import me.welvelor.sdk.utils.HekrLanguageUtil;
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

    /**
     * Posting through this Handler runs handler calls and loadUrl on the main looper, one after
     * another in the order they were posted.
     */
    private Handler mHandler;
    private HekrXWalkView mXWalkView;
    /**
     * Handlers are keyed by name; a call with a null name goes to mMessageHandler instead.
     */
    private Map<String, BridgeHandler> mMessageHandlers;
    private BridgeHandler mMessageHandler;

    HekrWebBridge2(Context context, HekrXWalkView xWalkView, BridgeHandler messageHandler) {
        mHandler = new Handler(context.getMainLooper());
        mXWalkView = xWalkView;
        mMessageHandler = messageHandler;
        mMessageHandlers = new HashMap<>();
    }

    @Override
    public void registerHandler(String handlerName, BridgeHandler handler) {
        // A second registration under the same name replaces the first one.
        mMessageHandlers.put(handlerName, handler);
    }

    /**
     * call javascript
     */
    private void _callbackJs(String handlerName, Object data) {
        // Null data sends no event. Otherwise the text is handed to JSON.parse in the page, so it
        // must be JSON text: a JSONObject's toString is, but a bare word is not.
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
    public void callHandler(String handleName, Object data) {
        callHandler(handleName, data, null);
    }

    @Override
    public void callHandler(String handleName, Object data, BridgeCallback callback) {
        // The data is sent as an event whose type is handleName.
        _sendData(handleName, data);
    }

    @Override
    public void removeAllHandlers() {
        // Only the named handlers are cleared; the default mMessageHandler stays.
        mMessageHandlers.clear();
    }

    /**
     * handle message from JS, the response is dispatched as the Js event callBackId
     */
    // 来自 js 的消息
    private void _handleMessageFromJs(String handleName, String callBackId, String data) {
        // A name with no registered handler is logged and dropped, so no callback ever fires for
        // that call.
        final BridgeHandler handler;
        if (null != handleName) {
            handler = mMessageHandlers.get(handleName);
            if (null == handler) {
                LogUtil.e(TAG, "No handler for " + handleName);
                return;
            }
        } else {
            handler = mMessageHandler;
        }

        try {
            // Answers go out as events named by callBackId; for example, answers to send arrive in
            // the page as "notifyDevEvent" events.
            final BridgeCallback finalResponseCallback = new CallbackJs(callBackId);
            if (!TextUtils.equals(handleName, "log")) {
                LogUtil.d(TAG, "Js2 call\nhandle name: " + handleName
                        + "\ndata: " + data + "\ncallback: " + finalResponseCallback);
            }
            // The handler runs on the main looper, not on the thread that called the bridge
            // method. This outer try covers only building and posting the runnable.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // nextValue sorts the data into cases. An object reaches the handler as a
                        // JSONObject. An array is only logged and the handler is not called. A
                        // number, string or boolean reaches it as the raw text: vibrate(200) gives
                        // the String "200". Empty text, as from close, makes nextValue throw, and
                        // the catch below still hands the handler "".
                        Object json = new JSONTokener(data).nextValue();
                        if (json instanceof JSONObject) {
                            JSONObject jsonObject = new JSONObject(data);
                            handler.handle(jsonObject, finalResponseCallback);
                        } else if (json instanceof JSONArray) {
                            LogUtil.d(TAG, "JsonArray, no callback");
                        } else {
                            handler.handle(data, finalResponseCallback);
                        }
                    } catch (JSONException exception) {
                        handler.handle(data, finalResponseCallback);
                        exception.printStackTrace();
                    }
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 注意josn对/转义
     * @param data
     */
    // 以 CustomEvent 形式向 js 派发消息
    private void _dispatchMessage(String eventType, String data) {
        // Empty data becomes "{}" so that JSON.parse in the page gets an empty object instead of
        // failing.
        if (TextUtils.isEmpty(data)) {
            // 容错
            data = "{}";
        }
        // The data is escaped twice because it sits inside a single-quoted literal that JSON.parse
        // then reads. For example, the JSON text {"s":"a\"b"} becomes '{"s":"a\\"b"}'. The literal
        // yields {"s":"a\"b"} again, and JSON.parse reads the value a"b.
        final String javascriptCommand = String.format("javascript:" +
                        "var event = new CustomEvent('%s');" +
                        "event.initCustomEvent('%s', false, false, JSON.parse('%s'));" +
                        "document.dispatchEvent(event);",
                eventType, eventType, BridgeUtil.doubleEscapeString(data));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mXWalkView != null && !TextUtils.isEmpty(javascriptCommand)) {
                        LogUtil.d(TAG, "Js command: " + javascriptCommand);
                        mXWalkView.loadUrl(javascriptCommand);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * The field holds the callback id, which is used as the event type. Each call to callback
     * sends one more event.
     */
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
        // Returns {"platform":"Android"}; "{}" comes back only if put throws.
        try {
            JSONObject object = new JSONObject();
            object.put("platform", "Android");
            return object.toString();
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
        // name is always empty, and lang comes from the view's context.
        String token = Hekr.getHekrUser().getToken();
        String uid = Hekr.getHekrUser().getUserId();
        String name = "";
        String lang = HekrLanguageUtil.getLanguageTag(mXWalkView.getContext());

        // 拼接在客户 appId 后面
        String appTid = AppIdUtil.getAppId(HekrSDK.getContext()) + "web";
        int length = appTid.length();
        if (length > 64) {
            appTid = appTid.substring(length - 64, length);
        }

        try {
            JSONObject object = new JSONObject();
            // putOpt skips null values, so a null token or uid leaves that key out of the answer.
            object.putOpt("token", token);
            object.putOpt("uid", uid);
            object.putOpt("name", name);
            object.putOpt("lang", lang);
            object.putOpt("appTid", appTid);
            return object.toString();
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
        LogUtil.d(TAG, "Js get device: devTid: " + devTid + ", subDevTid: " + subDevTid);
        // For a gateway bean, when both ids are given and subDevices holds subDevTid, that
        // sub-device's info is used. Otherwise the bean's own deviceInfo is used, and "{}" if
        // there is none. Both paths pass through compatDeviceInfo.
        HekrWebBean bean = mXWalkView.getHekrWebClient().getHekrWebBean();
        if (bean != null) {
            if (bean.getType() == DeviceType.DEVICE_GATE && !TextUtils.isEmpty(devTid)
                    && !TextUtils.isEmpty(subDevTid)) {
                Map<String, Map<String, String>> extras = bean.getExtras();
                if (extras != null) {
                    Map<String, String> subMap = extras.get("subDevices");
                    if (subMap != null && subMap.containsKey(subDevTid)) {
                        return compatDeviceInfo(subMap.get(subDevTid));
                    }
                }
            }
            String deviceInfo = bean.getDeviceInfo();
            if (!TextUtils.isEmpty(deviceInfo)) {
                return compatDeviceInfo(deviceInfo);
            }
        }
        return "{}";
    }

    /**
     * 发送控制指令
     * @param data
     */
    @JavascriptInterface
    public void send(String data) {
        // Device commands go to the "send" handler, and its answers come back as "notifyDevEvent"
        // events.
        _handleMessageFromJs("send", "notifyDevEvent", data);
    }

    /**
     * 获取协议
     * @param tid
     * @return
     */
    @JavascriptInterface
    public String getProtocol(String tid) {
        LogUtil.d(TAG, "Js get protocol: tid: " + tid);
        HekrWebBean bean = mXWalkView.getHekrWebClient().getHekrWebBean();
        if (bean != null) {
            // For a gateway bean asked about a tid other than its own, a matching entry in
            // subProtocols is returned as stored. Otherwise the bean's protocol is returned, and
            // "{}" if there is none.
            if (bean.getType() == DeviceType.DEVICE_GATE && !TextUtils.equals(tid, bean.getDevTid())) {
                Map<String, Map<String, String>> extras = bean.getExtras();
                if (extras != null) {
                    Map<String, String> protoMap = extras.get("subProtocols");
                    if (protoMap != null && protoMap.containsKey(tid)) {
                        return protoMap.get(tid);
                    }
                }
            }

            String protocolInfo = bean.getProtocol();
            if (!TextUtils.isEmpty(protocolInfo)) {
                return protocolInfo;
            }
        }
        return "{}";
    }

    /**
     * 获取网络状态
     * @return
     */
    @JavascriptInterface
    public String getNetwork() {
        NetType connectedType = NetworkUtil.getConnectedType(mXWalkView.getContext());
        try {
            JSONObject object = new JSONObject();
            // WIFI maps to "WiFi" and MOBILE to "WWAN"; any other value, null included, maps to
            // "NotReachable".
            if (connectedType == NetType.WIFI) {
                object.put("network", "WiFi");
            } else if (connectedType == NetType.MOBILE) {
                object.put("network", "WWAN");
            } else {
                object.put("network", "NotReachable");
            }
            return object.toString();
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
            JSONObject object = new JSONObject();
            // In LAN mode, online is false unless a device client exists for the bean's devTid, in
            // which case it takes that client's isOnline. Cloud mode carries no online key.
            if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                object.put("mode", "LAN");
                object.put("online", false);
                HekrWebBean bean = mXWalkView.getHekrWebClient().getHekrWebBean();
                if (bean != null) {
                    String devTid = bean.getDevTid();
                    IHekrDeviceClient deviceClient = Hekr.getHekrLANControl().getDeviceClient(devTid);
                    if (deviceClient != null) {
                        boolean online = deviceClient.isOnline();
                        object.put("online", online);
                    }
                }
            } else {
                object.put("mode", "Cloud");
            }
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    @JavascriptInterface
    public void open(String url, boolean system) {
        try {
            JSONObject object = new JSONObject();
            object.put("url", url);
            object.put("system", system);
            // Passing an empty callback id means any answer from the "open" handler goes out as an
            // event with an empty type.
            _handleMessageFromJs("open", "", object.toString());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @JavascriptInterface
    public void close() {
        _handleMessageFromJs("close", "", "");
    }

    @JavascriptInterface
    public void takePhoto(String from) {
        // The source text goes to the "photo" handler, and its answers come back as "notifyPhoto"
        // events.
        _handleMessageFromJs("photo", "notifyPhoto", from);
    }

    @JavascriptInterface
    public void log(String log) {
        // Page logs go straight to LogUtil, with no handler and no main-thread post.
        LogUtil.d(TAG, log);
    }

    @JavascriptInterface
    public void setStateBarColor(String color) {
        _handleMessageFromJs("color", "", color);
    }

    @JavascriptInterface
    public int getMsgId() {
        return MessageCounter.increaseCount();
    }

    @JavascriptInterface
    public void vibrate(int freq) {
        // freq is sent as text, which the parser in _handleMessageFromJs hands to the handler as
        // the String, not as a JSONObject.
        _handleMessageFromJs("vibrate", "", String.valueOf(freq));
    }

    @JavascriptInterface
    public void jump(String jump) {
        _handleMessageFromJs("jump", "", jump);
    }

    @JavascriptInterface
    public String getDomain() {
        // Every exception is caught, so whatever keys were put before a failure are still
        // returned.
        JSONObject object = new JSONObject();
        try {
            HekrWebBean bean = mXWalkView.getHekrWebClient().getHekrWebBean();
            if (bean != null && !TextUtils.isEmpty(bean.getDomain())) {
                object.put("domain", bean.getDomain());
            } else {
                object.put("domain", CloudDomainType.DOMAIN_DEFAULT.toString());
            }
            object.put("test", HekrSDK.isTestSite());
            object.put("user", Constants.UrlUtil.BASE_USER_URL);
            object.put("uaa", Constants.UrlUtil.BASE_UAA_URL);
            object.put("console", Constants.UrlUtil.BASE_CONSOLE_URL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * 兼容子设备协议
     */
    private String compatDeviceInfo(String deviceInfo) {
        // Reshapes "SUB" device info so that devTid names the parent. For example,
        // {"devType":"SUB","devTid":"S1","parentDevTid":"P1","parentCtrlKey":"k"} gains subDevTid
        // "S1", and devTid becomes "P1" and ctrlKey becomes "k". If parentDevTid is missing or the
        // text is not JSON, the original text is returned unchanged.
        try {
            JSONObject jsonObject = new JSONObject(deviceInfo);
            if (jsonObject.has("devType")
                    && TextUtils.equals(jsonObject.getString("devType"), "SUB")) {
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
