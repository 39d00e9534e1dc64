/*
 * Hooks the page's console output, alerts and window-close requests: console messages are dropped,
 * alerts are only logged and never shown, and close requests are logged before the default
 * handling runs.
 */
package me.welvelor.hekrweb;

import android.util.Log;

import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

class UIClient extends XWalkUIClient {
    private static final String TAG = UIClient.class.getSimpleName();

    UIClient(XWalkView xwalkView) {
        super(xwalkView);
    }

    @Override
    public boolean onConsoleMessage(XWalkView view, String message,
                                    int lineNumber, String sourceId,
                                    ConsoleMessageType messageType) {
        // Returning true reports the message as handled, so the page's console output is silenced
        // entirely.
        return true;
    }

    // 处理 Javascript Alert 弹窗, 取消默认行为
    @Override
    public boolean onJsAlert(XWalkView view, String url, String message, XWalkJavascriptResult result) {
        Log.d(TAG, "Url: " + url + ", message: " + message);
        // Cancelling settles the pending alert so the page's script can continue without any
        // dialog appearing.
        result.cancel();
        return true;
    }

    @Override
    public void onJavascriptCloseWindow(XWalkView view) {
        Log.d(TAG, "Javascript close window");
        // The parent call keeps the default close behavior.
        super.onJavascriptCloseWindow(view);
    }
}
