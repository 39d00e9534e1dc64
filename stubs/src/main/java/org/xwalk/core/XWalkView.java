/* Stand-in for Crosswalk's XWalkView (the web engine is not served here, and no engine runs):
 * loading a page walks it through the resource client as an engine would; scripts are kept in
 * order for the host to read, not run; a script's answer comes later on the main thread, as an
 * engine's does. Members marked "host" let the host play the page. */
package org.xwalk.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XWalkView extends FrameLayout {
    private static final String JAVASCRIPT_SCHEME = "javascript:";

    private final XWalkSettings mSettings = new XWalkSettings();
    private final Map<String, Object> mJavascriptInterfaces = new HashMap<>();
    private final List<String> mScripts = new ArrayList<>();
    private final Map<String, String> mScriptAnswers = new LinkedHashMap<>();
    private XWalkResourceClient mResourceClient;
    private XWalkUIClient mUIClient;
    private String mUrl;

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XWalkSettings getSettings() {
        return mSettings;
    }

    public void addJavascriptInterface(Object object, String name) {
        mJavascriptInterfaces.put(name, object);
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    public void loadUrl(String url) {
        // Crosswalk runs a javascript: url in the page; this only keeps it for the host.
        if (url.startsWith(JAVASCRIPT_SCHEME)) {
            mScripts.add(url);
            return;
        }
        mUrl = url;
        // The clients are called at once, not as a later load, and shouldInterceptLoadRequest's
        // response is dropped.
        if (mResourceClient != null) {
            mResourceClient.onLoadStarted(this, url);
            mResourceClient.shouldInterceptLoadRequest(this, () -> Uri.parse(url));
            mResourceClient.onProgressChanged(this, 100);
            mResourceClient.onLoadFinished(this, url);
        }
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        mScripts.add(script);
        if (callback != null) {
            // No script runs: the callback gets the first stored answer whose key the script
            // holds, not a real result.
            String answer = "null";
            for (Map.Entry<String, String> entry : mScriptAnswers.entrySet()) {
                if (script.contains(entry.getKey())) {
                    answer = entry.getValue();
                    break;
                }
            }
            final String value = answer;
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public void onDestroy() {
        mJavascriptInterfaces.clear();
        mResourceClient = null;
        mUIClient = null;
    }

    /** host: the object a page's script sees under name, or null. */
    public Object getJavascriptInterface(String name) {
        return mJavascriptInterfaces.get(name);
    }

    /** host: every javascript: url and evaluated script so far, in order. */
    public List<String> getScripts() {
        return mScripts;
    }

    /** host: the page answers value to a script that holds scriptPart (else "null"). */
    public void answerScript(String scriptPart, String value) {
        mScriptAnswers.put(scriptPart, value);
    }

    /** host: the clients that the engine calls. */
    public XWalkResourceClient getResourceClient() {
        return mResourceClient;
    }

    public XWalkUIClient getUIClient() {
        return mUIClient;
    }
}
