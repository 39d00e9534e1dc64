/*
 * A Crosswalk view that wires two JS bridges into every instance, whichever constructor is used.
 * init creates HekrWebBridge1 and HekrWebBridge2, each with a default handler, applies the
 * settings, exposes the bridges to page script and installs resource and UI clients. The numbered
 * register/call methods forward to the matching bridge. The view does not consume the back key.
 */
package me.welvelor.hekrweb;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.AttributeSet;
import android.view.KeyEvent;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkView;

/**
 * XWalkView holding the two Js bridges of the Hekr web pages.
 *
 */

public class HekrXWalkView extends XWalkView  {

    /**
     * Global names under which page script sees bridge 1 and bridge 2.
     */
    private static final String JAVASCRIPT_INTERFACE_BRIDGE_NAME = "_WebViewJavascriptBridge";
    private static final String JAVASCRIPT_INTERFACE_DIRECT_NAME = "_Matrix";

    private HekrWebBridge1 mBridge1;
    private HekrWebBridge2 mBridge2;

    /**
     * Set only by the third constructor or setHekrWebClient, and null otherwise.
     */
    private HekrWebClient mHekrWebClient;

    public HekrXWalkView(Context context) {
        super(context);
        init();
    }

    public HekrXWalkView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public HekrXWalkView(Context context, HekrWebClient hekrWebClient) {
        super(context);
        mHekrWebClient = hekrWebClient;
        init();
    }

    private void init() {
        // The bridges must exist before addJavascriptInterface exposes them; the default handlers
        // receive messages that carry no handler name.
        mBridge1 = new HekrWebBridge1(getContext(), this, new DefaultBridgeHandler());
        mBridge2 = new HekrWebBridge2(getContext(), this, new DefaultBridgeHandler());
        setDefaultConfiguration(); // default for Android Xwalk Views.
        addJavascriptInterface(mBridge1, JAVASCRIPT_INTERFACE_BRIDGE_NAME); // adding internal bridge name
        addJavascriptInterface(mBridge2, JAVASCRIPT_INTERFACE_DIRECT_NAME); // adding internal bridge name
        // setUserResourceClient can later replace this client.
        setResourceClient(new ResourceClient(this));
        setUIClient(new UIClient(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public HekrWebClient getHekrWebClient() {
        return mHekrWebClient;
    }

    void setHekrWebClient(HekrWebClient hekrWebClient) {
        mHekrWebClient = hekrWebClient;
    }

    /**
     * Sets up default project configuration.
     */
    private void setDefaultConfiguration(){
        XWalkSettings settings = getSettings();
        // LOAD_NO_CACHE makes pages load from the network instead of the browser cache.
        settings.setCacheMode(XWalkSettings.LOAD_NO_CACHE);
        // XWalkPreferences are process-wide, so these values also apply to other XWalkViews.
        XWalkPreferences.setValue("enable-javascript", true);

        //add for debug in Chrome browser, in debuggable builds only
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING,
                (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Pages loaded from files may not read content from arbitrary origins.
        XWalkPreferences.setValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE, false);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * Call java from js
     *
     * @param function xwalkview call back function
     * @param handler the handler in java side if function equals name
     */
    public void registerHandler1(String function, BridgeHandler handler) {
        mBridge1.registerHandler(function, handler);
    }

    /**
     * Clears every named handler of bridge 1; the default handler still answers messages without a
     * name.
     */
    public void unregisterHandler1() {
        mBridge1.removeAllHandlers();
    }

    /**
     * Call js from java
     *
     * @param function js handler name
     * @param data the data you wanted send to js
     * @param callback receives the response of js, may be null
     */
    public void callHandler1(String function, Object data, BridgeCallback callback) {
        mBridge1.callHandler(function, data, callback);
    }

    /**
     * Call java from js
     *
     * @param function xwalkview call back function
     * @param handler the handler in java side if function equals name
     */
    public void registerHandler2(String function, BridgeHandler handler) {
        mBridge2.registerHandler(function, handler);
    }

    public void unregisterHandler2() {
        mBridge2.removeAllHandlers();
    }

    /**
     * Call js from java
     *
     * @param function js event name
     * @param data the data you wanted send to js
     */
    public void callHandler2(String function, Object data) {
        // Uses the two-argument callHandler, so no response callback is passed.
        mBridge2.callHandler(function, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // the back key goes to the app (notifyBackPressed), every other key to the page
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Returning false without calling super leaves the event unconsumed by the view.
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A fallback that replies with a fixed string when JS asked for a callback and otherwise does
     * nothing.
     */
    private class DefaultBridgeHandler implements BridgeHandler {

        @Override
        public void handle(Object data, BridgeCallback callback) {
            if (null != callback) {
                callback.callback("Java said: default back data");
            }
        }
    }

    /**
     * Lets package code swap the ResourceClient installed by init.
     */
    void setUserResourceClient(ResourceClient resourceClient) {
        setResourceClient(resourceClient);
    }

    /**
     * Exposes another object to page script under a name the caller chooses, next to the two
     * bridge names.
     */
    void addExtraJavascriptInterface(Object object,String name) {
        addJavascriptInterface(object,name);
    }
}
