/*
 * Sets up everything each test needs around a client built with new HekrWeb(). That means a
 * Robolectric activity with the SDK initialized and a user set, a FrameLayout container, and a D1
 * bean pointing at a local HTTP server. It also provides a listener and an interface that record
 * their calls into mEvents. The helpers then read what happened: the view the client placed in the
 * container, its two bridge objects looked up by name, and the scripts the view ran. Those scripts
 * are parsed back into bridge 1 messages and bridge 2 event payloads. Work the client posts runs
 * only when idle() drains the main looper.
 */
package me.welvelor.hekrweb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.welvelor.hekrweb.utils.FileUtil;
import me.welvelor.hekrweb.utils.UrlUtil;
import me.welvelor.sdk.DeviceType;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.HekrSDK;
import me.welvelor.sdk.IHekrWebBuilder;
import me.welvelor.sdk.IHekrWebClient;
import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.inter.HekrWebActionListener;
import me.welvelor.sdk.web.HekrWebInterface;

/**
 * Plays the app and the SDK (through the stand-ins) and the page (through what the stand-in web
 * view hands out) around a client built with new HekrWeb().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebTestBase {
    /**
     * The page's path on the server; the default bean points at url(H5_PATH).
     */
    static final String H5_PATH = "/page/index.html";

    Activity mActivity;
    FrameLayout mContainer;
    HekrWebBean mBean;
    /**
     * Listener calls and onFinish in call order, each stored as the callback name followed by its
     * arguments.
     */
    final List<String> mEvents = new ArrayList<>();
    final HekrWebInterface mWebInterface = new HekrWebInterface() {
        @Override
        public Context getContext() {
            return mActivity;
        }

        @Override
        public void onFinish() {
            mEvents.add("onFinish");
        }
    };
    /**
     * The listener that builder() passes in; its calls land in mEvents.
     */
    final HekrWebActionListener mListener = new RecordingListener();

    HttpServer mServer;
    /**
     * The body served for any request whose path ends in .zip; null turns every request into a
     * 404.
     */
    byte[] mZip;
    /**
     * Counts every request the server gets, whatever its path. It is atomic because the server
     * answers on its own thread, not on the test thread.
     */
    final AtomicInteger mZipRequests = new AtomicInteger();
    /** The server answers once this is open. */
    CountDownLatch mZipGate = new CountDownLatch(0);

    @Before
    public void setUpHost() throws IOException {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        HekrSDK.init(mActivity);
        Hekr.getHekrUser().setUser("uid-1", "token-1");
        mContainer = new FrameLayout(mActivity);
        // Port 0 lets the system pick a free port, which url() reads back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path. It counts the request first, then waits on mZipGate for
        // at most 10 seconds before it answers.
        mServer.createContext("/", exchange -> {
            mZipRequests.incrementAndGet();
            try {
                // With the default count of 0 the await returns at once; a closed gate that is
                // never opened still lets the answer through after 10 seconds.
                mZipGate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            boolean found = mZip != null && exchange.getRequestURI().getPath().endsWith(".zip");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? mZip.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(mZip);
                }
            }
        });
        mServer.start();
        // The bean is rebuilt before each test, so changes a test makes to it never carry over.
        mBean = bean("D1", url(H5_PATH), DeviceType.DEVICE_COMMON);
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        mServer.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    static HekrWebBean bean(String devTid, String h5Url, DeviceType type) {
        HekrWebBean bean = new HekrWebBean();
        bean.setDevTid(devTid);
        bean.setH5Url(h5Url);
        bean.setType(type);
        // The key and ppk are built from the id, so "D1" gives "ctrl-D1" and "ppk-D1"; the URL
        // assertions rely on this.
        bean.setCtrlKey("ctrl-" + devTid);
        bean.setPpk("ppk-" + devTid);
        return bean;
    }

    /** A zip of name, content pairs. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // i steps by 2, so entries[i] is a name and entries[i + 1] its content; an odd count
            // makes the last entries[i + 1] throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    IHekrWebBuilder builder() {
        // No container or view is set here, so each caller adds setViewGroup or setWebView before
        // build.
        return new HekrWeb().getWebBuilder()
                .setWebInterface(mWebInterface)
                .setHekrWebBean(mBean)
                .setHekrWebActionListener(mListener);
    }

    /** A client in the container, its page loaded and its posted work done. */
    IHekrWebClient loaded() {
        IHekrWebClient client = builder().setViewGroup(mContainer).build();
        // load is followed by idle, so the posted page callbacks have already run when the client
        // is returned.
        client.load();
        idle();
        return client;
    }

    HekrXWalkView view() {
        // Assumes the client's view is the container's first child, so a test that adds its own
        // view must add it to an empty container.
        return (HekrXWalkView) mContainer.getChildAt(0);
    }

    HekrWebBridge1 bridge1() {
        // Bridge 1 is the object registered under "_WebViewJavascriptBridge".
        return (HekrWebBridge1) view().getJavascriptInterface("_WebViewJavascriptBridge");
    }

    HekrWebBridge2 bridge2() {
        // Bridge 2 is the object registered under "_Matrix".
        return (HekrWebBridge2) view().getJavascriptInterface("_Matrix");
    }

    static void idle() {
        // Runs every task posted to the main looper that is due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work, downloads' callbacks too, until the app has heard of n finished pages. */
    void awaitPages(int n) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about 5 seconds in all; each round sleeps so the
        // download thread can progress and then idles. The count must then equal n exactly.
        for (int i = 0; i < 500 && pagesFinished() < n; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(n, pagesFinished());
    }

    private long pagesFinished() {
        return mEvents.stream().filter(event -> event.startsWith("onPageFinished")).count();
    }

    /** The folder that holds the unzipped files of bean's page. */
    File pageDir(HekrWebBean bean) {
        // The folder is named by UrlUtil.getUrlMD5 of the H5 URL, not the zip URL, so two beans
        // that share a zip still get different folders.
        return new File(FileUtil.getHtmlSourceDirectory(mActivity), UrlUtil.getUrlMD5(bean.getH5Url()));
    }

    /** The object that the page's script last got as the payload of an event of that type. */
    JSONObject lastEvent2(String type) throws JSONException {
        List<Object> events = events2(type);
        // Returns the last payload. With no event of that type, get(-1) throws, and a payload that
        // is not an object fails the cast.
        return (JSONObject) events.get(events.size() - 1);
    }

    /** The page calls a bridge 1 handler; callbackId may be null. */
    void call1(String handlerName, String data, String callbackId) {
        // The two middle arguments are passed as null.
        bridge1()._handleMessageFromJs(data, null, null, callbackId, handlerName);
        idle();
    }

    /** What bridge 1 gave the page through WebViewJavascriptBridge._handleMessageFromJava. */
    List<JSONObject> fromJava() throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        // Scripts the view ran are matched on this prefix; what follows it is the message as a
        // single-quoted literal.
        String prefix = "javascript:WebViewJavascriptBridge._handleMessageFromJava('";
        for (String script : view().getScripts()) {
            if (script.startsWith(prefix)) {
                // The last three characters, which close the call, are cut off before the literal
                // is read.
                messages.add(new JSONObject(evalLiteral(script.substring(prefix.length(), script.length() - 3))));
            }
        }
        return messages;
    }

    /** The responseData that bridge 1 gave the page for its callbackId, or null. */
    Object answer1(String callbackId) throws JSONException {
        Object answer = null;
        for (JSONObject message : fromJava()) {
            // The last match wins, so a callback answered twice yields the later answer.
            if (callbackId.equals(message.optString("responseId"))) {
                answer = message.get("responseData");
            }
        }
        return answer;
    }

    /** The handlerNames of Java's calls to the page through bridge 1, in order. */
    List<String> calls1() throws JSONException {
        List<String> names = new ArrayList<>();
        for (JSONObject message : fromJava()) {
            // Only messages with a handlerName are counted as Java's calls to the page; answer1
            // finds answers by responseId instead.
            if (message.has("handlerName")) {
                names.add(message.getString("handlerName"));
            }
        }
        return names;
    }

    /** The payloads of bridge 2's CustomEvents of that type, in order. */
    List<Object> events2(String type) throws JSONException {
        List<Object> payloads = new ArrayList<>();
        String prefix = "javascript:var event = new CustomEvent('" + type + "');";
        String parse = "JSON.parse('";
        for (String script : view().getScripts()) {
            if (script.startsWith(prefix)) {
                // The literal runs from just after JSON.parse(' up to the following
                // '));document.dispatchEvent.
                int start = script.indexOf(parse) + parse.length();
                String literal = script.substring(start, script.indexOf("'));document.dispatchEvent"));
                // nextValue yields a JSONObject, a JSONArray, a string, a number or a boolean,
                // depending on what the literal holds.
                payloads.add(new JSONTokener(evalLiteral(literal)).nextValue());
            }
        }
        return payloads;
    }

    /** The value of a single-quoted JavaScript string literal's body, as the page's engine reads it. */
    static String evalLiteral(String body) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\'') {
                throw new IllegalArgumentException("Unescaped quote ends the literal at " + i);
            }
            if (c == '\n' || c == '\r') {
                throw new IllegalArgumentException("Line break inside the literal at " + i);
            }
            if (c != '\\') {
                value.append(c);
                continue;
            }
            // A backslash as the last character makes charAt throw
            // StringIndexOutOfBoundsException.
            char next = body.charAt(++i);
            if (next == 'n') {
                value.append('\n');
            } else if (next == 'r') {
                value.append('\r');
            } else if (next == 'u') {
                value.append((char) Integer.parseInt(body.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                // Any other escape keeps its character, so \' gives ' and \\ gives a single
                // backslash.
                value.append(next);
            }
        }
        return value.toString();
    }

    /**
     * Records each callback in mEvents as its name plus its arguments; the tests compare against
     * this order.
     */
    private class RecordingListener implements HekrWebActionListener {
        @Override
        public void onPageStarted(String url) {
            mEvents.add("onPageStarted " + url);
        }

        @Override
        public void onProgressChanged(int progress) {
            mEvents.add("onProgressChanged " + progress);
        }

        @Override
        public void onPageFinished(String url) {
            mEvents.add("onPageFinished " + url);
        }

        @Override
        public void onPageError(int errorCode, String errorMessage) {
            mEvents.add("onPageError " + errorCode + " " + errorMessage);
        }

        @Override
        public boolean shouldOverrideUrlLoading(String url) {
            mEvents.add("shouldOverrideUrlLoading " + url);
            // Claims only URLs that start with "app:", which ClientTest checks through the
            // resource client.
            return url.startsWith("app:");
        }

        @Override
        public void onAllPageClosed() {
            mEvents.add("onAllPageClosed");
        }

        @Override
        public void openScan(int requestCode) {
            mEvents.add("openScan " + requestCode);
        }

        @Override
        public void takePhoto(String key) {
            mEvents.add("takePhoto " + key);
        }

        @Override
        public void onJumpNative(String url) {
            mEvents.add("onJumpNative " + url);
        }

        @Override
        public void onGetBackgroundColor(String color) {
            mEvents.add("onGetBackgroundColor " + color);
        }
    }
}
