/*
 * Carries messages between page JavaScript and Java over one exposed interface. Outgoing calls go
 * callHandler → _sendData, which builds a map of data plus an optional callbackId and handlerName,
 * then → _dispatchMessage, which turns it into JSON and posts a javascript: URL load on the main
 * looper. Incoming calls enter _handleMessageFromJs. There they either resolve a stored Java
 * callback by responseId, or go on the main thread to a named or default handler. A JS callbackId
 * is wrapped in CallbackJs so that the handler's reply returns as responseId/responseData.
 * mUniqueId and both maps are shared state, not synchronized.
 */
package me.welvelor.hekrweb;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import me.welvelor.hekrweb.utils.BridgeUtil;
import me.welvelor.sdk.utils.LogUtil;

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
class HekrWebBridge1 implements Serializable, IHekrWebBridge {

    private static final String TAG = HekrWebBridge1.class.getSimpleName();
    private static final long serialVersionUID = -6104743252737638559L;

    private HekrXWalkView mXWalkView;
    private BridgeHandler mMessageHandler;
    /**
     * Handlers keyed by the name JS sends; a message naming an unregistered handler is logged and
     * dropped.
     */
    private Map<String, BridgeHandler> mMessageHandlers;
    /**
     * Pending Java callbacks keyed by java_cb_N id; an entry is removed when JS replies with that
     * id, whether or not the callback ran, and stays if JS never replies.
     */
    private Map<String, BridgeCallback> mResponseCallbacks;
    /**
     * Main-looper handler through which both outgoing loadUrl calls and incoming handler
     * invocations are posted.
     */
    private Handler mHandler;
    /**
     * Callback id counter; it is pre-incremented, so the first id is java_cb_1.
     */
    private long mUniqueId;

    HekrWebBridge1(Context context, HekrXWalkView webView, BridgeHandler messageHandler) {
        this.mHandler = new Handler(context.getMainLooper());
        this.mXWalkView = webView;
        this.mMessageHandler = messageHandler;
        this.mMessageHandlers = new HashMap<>();
        this.mResponseCallbacks = new HashMap<>();
        this.mUniqueId = 0;
    }

    @Override
    public void registerHandler(String handlerName, BridgeHandler bridgeHandler) {
        // A repeated name replaces the earlier handler.
        mMessageHandlers.put(handlerName, bridgeHandler);
    }

    /**
     * call javascript
     */
    private void _callbackJs(String callbackIdJs, Object data) {

        // A reply to a JS-initiated call carries the JS callbackId back as responseId with the
        // handler's result; no data or handlerName key is set.
        Map<String, Object> message = new HashMap<>();
        message.put("responseId", callbackIdJs);
        message.put("responseData", data);
        _dispatchMessage(message);
    }

    /**
     * send data to JS
     * @param data
     */
    private void send(Object data) {
        send(data, null);
    }

    /**
     * send data callback to JS
     * @param data
     * @param responseCallback
     */
    private void send(Object data, BridgeCallback responseCallback) {

        _sendData(data, responseCallback, null);
    }

    /**
     * send MSG to JS
     */
    private void _sendData(Object data, BridgeCallback responseCallback, String handlerName) {

        // data must be non-null, since toString() is called on it before anything is sent.
        Log.i(TAG, "Send data to Js1: " + data.toString());

        Map<String, Object> message = new HashMap<>();
        message.put("data", data);

        if (null != responseCallback) {

            // Example: with mUniqueId at 4, the id is java_cb_5, and the callback waits in
            // mResponseCallbacks until a message with responseId java_cb_5 arrives.
            String callbackId = "java_cb_" + (++mUniqueId);
            mResponseCallbacks.put(callbackId, responseCallback);
            message.put("callbackId", callbackId);
        }

        // handlerName is added only when given, so the two-argument send path produces a message
        // with data alone.
        if (null != handlerName) {
            message.put("handlerName", handlerName);
        }
        _dispatchMessage(message);
    }

    @Override
    public void callHandler(String handlerName, Object data) {
        callHandler(handlerName, data, null);
    }

    @Override
    public void callHandler(String handlerName, Object data, BridgeCallback responseCallback) {
        _sendData(data, responseCallback, handlerName);
    }

    @Override
    public void removeAllHandlers() {
        mMessageHandlers.clear();
    }

    /**
     * handle message from JS
     */
    @JavascriptInterface
    public void _handleMessageFromJs(
            final String data, String responseId, String responseData, String callbackId, String handlerName) {
        // A non-null responseId means JS is answering an earlier Java call rather than starting
        // one.
        if (null != responseId) {

            BridgeCallback responseCallback = mResponseCallbacks.get(responseId);

            try {
                // 预防无意义的空指针
                if (responseCallback != null && !TextUtils.equals("undefined", responseData)) {
                    responseCallback.callback(new JSONObject(responseData));
                }
            } catch (JSONException e) {
                // 非json字符串，放行
                if (responseCallback != null && !TextUtils.isEmpty(responseData))
                    responseCallback.callback(responseData);
                e.printStackTrace();
            }
            // Removed after any outcome, so a second reply with the same id finds no callback.
            mResponseCallbacks.remove(responseId);
        } else {

            BridgeCallback responseCallback = null;

            if (null != callbackId) {

                // CallbackJs lets the Java handler answer through the ordinary BridgeCallback
                // interface.
                responseCallback = new CallbackJs(callbackId);
            }

            BridgeHandler handler;
            if (null != handlerName) {

                handler = mMessageHandlers.get(handlerName);
                if (null == handler) {
                    LogUtil.e(TAG, "No handler for " + handlerName);
                    return;
                }
            } else {

                // Messages with no handlerName go to the default handler passed to the
                // constructor.
                handler = mMessageHandler;
            }

            try {
                final BridgeCallback finalResponseCallback = responseCallback;
                // log单独打印
                if (!TextUtils.equals(handlerName, "log")) {
                    LogUtil.d(TAG, "Js1 call\nhandle name: "
                            + handlerName + "\ndata: " + data + "\ncallback: " + finalResponseCallback);
                }
                // The handler runs later on the main looper, so exceptions it throws escape this
                // try, which only covers logging and posting.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Object json;
                        try {
                            // nextValue decides the shape: an object is parsed again into a
                            // JSONObject, an array is logged and dropped without calling the
                            // handler, and any other value reaches the handler as the raw data
                            // string.
                            json = new JSONTokener(data).nextValue();
                            if (json instanceof JSONObject) {
                                JSONObject jsonObject = new JSONObject(data);
                                handler.handle(jsonObject, finalResponseCallback);
                            } else if (json instanceof JSONArray) {
                                LogUtil.d(TAG, "JsonArray, no callback");
                            } else {
                                handler.handle(data, finalResponseCallback);
                            }
                        } catch (JSONException e) {
                            // Text the tokener rejects also reaches the handler as the raw string.
                            handler.handle(data, finalResponseCallback);
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception exception) {
                Log.e(TAG, "WebViewJavascriptBridge: WARNING: java handler threw. " + exception.getMessage());
                exception.printStackTrace();
            }
        }
    }

    /**
     * 注意josn对/转义
     * @param message
     */
    private void _dispatchMessage(Map<String, Object> message) {

        // A value that JSONObject refuses, such as a non-finite Double, is logged and left out,
        // and the other entries are still sent.
        JSONObject jsonObject = new JSONObject();
        Set<Map.Entry<String, Object>> entries = message.entrySet();

        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            Object value = entry.getValue();

            try {

                jsonObject.put(key, value);
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
        String messageJSON = jsonObject.toString();

        // The escaped JSON becomes the single-quoted argument of
        // WebViewJavascriptBridge._handleMessageFromJava inside a javascript: URL.
        final String javascriptCommand =
                String.format("javascript:WebViewJavascriptBridge._handleMessageFromJava('%s');", BridgeUtil.doubleEscapeString(messageJSON));
        // loadUrl is posted to the main looper, so calls from any thread run in the order they
        // were posted; errors from the view are printed, not thrown.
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


    /**
     * Holds one JS callbackId; each callback() call sends data back under that id.
     */
    private class CallbackJs implements BridgeCallback {

        private final String callbackIdJs;

        CallbackJs(String callbackIdJs) {

            this.callbackIdJs = callbackIdJs;
        }

        @Override
        public void callback(Object data) {

            LogUtil.d(TAG, "Js1 callback\ndata: " + data + "\ncallback: " + this);

            _callbackJs(callbackIdJs, data);
        }
    }

}
