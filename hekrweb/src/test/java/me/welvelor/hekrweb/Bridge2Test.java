/*
 * Drives the second page bridge, which the web view exposes as "_Matrix", straight from Java after
 * WebTestBase has built and loaded a client around mBean. The first test fills the bean and the
 * shadowed connectivity before loaded(), then checks each query answer as a JSON string. The
 * second builds the client on a view the caller owns and checks how a gateway answers for its
 * sub-devices. The third fires page actions and reads back what reached the recording listener,
 * the activity and the vibrator. Each test calls bridge2() only after the client exists, because
 * it looks the bridge up on the container's first child.
 */
package me.welvelor.hekrweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;

import me.welvelor.sdk.DeviceType;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.IHekrWebClient;
import me.welvelor.sdk.utils.AppIdUtil;

public class Bridge2Test extends WebTestBase {

    @Test
    public void bridge2AnswersThePagesQueries() throws JSONException {
        mBean.setDeviceInfo("{\"devTid\":\"D1\",\"name\":\"lamp\"}");
        mBean.setProtocol("{\"cmds\":[]}");
        mBean.setDomain("devices.example.org");
        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network is set before loading, so getNetwork reports "WWAN".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        loaded();
        HekrWebBridge2 matrix = bridge2();
        assertEquals("{\"platform\":\"Android\"}", matrix.getPlatform());
        JSONObject user = new JSONObject(matrix.getUser());
        assertEquals("uid-1", user.getString("uid"));
        assertEquals("token-1", user.getString("token"));
        assertEquals("en-US", user.getString("lang"));
        String appTid = AppIdUtil.getAppId(mActivity) + "web";
        // The appTid is the last 64 characters of the app id with "web" appended, so the substring
        // needs that string to be at least 64 characters long.
        assertEquals(appTid.substring(appTid.length() - 64), user.getString("appTid"));
        // An empty sub-device id makes getDevice answer with the bean's own device info.
        assertEquals("lamp", new JSONObject(matrix.getDevice("D1", "")).getString("name"));
        assertEquals("{\"cmds\":[]}", matrix.getProtocol("D1"));
        assertEquals("{\"network\":\"WWAN\"}", matrix.getNetwork());
        // Without LAN control the mode is Cloud; once it is enabled the mode is LAN, with online
        // false because no LAN device was added.
        assertEquals("{\"mode\":\"Cloud\"}", matrix.getControl());
        Hekr.getHekrLANControl().setLANControlEnabled(true);
        assertEquals("{\"mode\":\"LAN\",\"online\":false}", matrix.getControl());
        JSONObject domain = new JSONObject(matrix.getDomain());
        assertEquals("devices.example.org", domain.getString("domain"));
        assertFalse(domain.getBoolean("test"));
        // Each getMsgId call hands out the next number, so two calls in a row differ by one.
        int msgId = matrix.getMsgId();
        assertEquals(msgId + 1, matrix.getMsgId());
    }

    @Test
    public void gatewayOnACallersViewAnswersForItsSubDevices() throws JSONException {
        mBean = bean("G1", url(H5_PATH), DeviceType.DEVICE_GATE);
        mBean.setDeviceInfo("{\"devTid\":\"G1\",\"devType\":\"GATEWAY\"}");
        mBean.setProtocol("gateway-protocol");
        Map<String, Map<String, String>> extras = new HashMap<>();
        extras.put("subDevices", new HashMap<>());
        extras.put("subProtocols", new HashMap<>());
        extras.get("subDevices").put("S1",
                "{\"devTid\":\"S1\",\"devType\":\"SUB\",\"parentDevTid\":\"G1\",\"parentCtrlKey\":\"ctrl-G1\"}");
        extras.get("subProtocols").put("S1", "sub-protocol");
        mBean.setExtras(extras);
        // The caller's own view goes into mContainer so that bridge2() and view() find it as the
        // first child.
        HekrXWalkView own = new HekrXWalkView(mActivity);
        mContainer.addView(own);
        builder().setWebView(own).build();
        HekrWebBridge2 matrix = bridge2();

        // For a known sub-device the answer keeps the gateway's devTid, puts the sub's id in
        // subDevTid and takes ctrlKey from the sub's parentCtrlKey.
        JSONObject sub = new JSONObject(matrix.getDevice("G1", "S1"));
        assertEquals("G1", sub.getString("devTid"));
        assertEquals("S1", sub.getString("subDevTid"));
        assertEquals("ctrl-G1", sub.getString("ctrlKey"));
        // An unknown sub-device id falls back to the gateway's own info, as an unknown id also
        // does for getProtocol below.
        assertEquals("GATEWAY", new JSONObject(matrix.getDevice("G1", "S9")).getString("devType"));
        assertEquals("sub-protocol", matrix.getProtocol("S1"));
        assertEquals("gateway-protocol", matrix.getProtocol("G1"));
        assertEquals("gateway-protocol", matrix.getProtocol("S9"));
    }

    @Test
    public void bridge2ActionsReachTheApp() throws JSONException {
        IHekrWebClient client = loaded();
        HekrWebBridge2 matrix = bridge2();
        // Only the open with true starts an activity; the in-app open starts none, as the two
        // getNextStartedActivity checks show.
        matrix.open("http://example.com/in-app", false);
        matrix.open("http://example.com/system", true);
        matrix.takePhoto("photo-1");
        matrix.setStateBarColor("#80112233");
        matrix.setStateBarColor("#112233");
        // The four-digit colour and the colour name reach no listener call; only the #AARRGGBB and
        // #RRGGBB forms are passed on.
        matrix.setStateBarColor("#1234");
        matrix.setStateBarColor("red");
        matrix.vibrate(200);
        matrix.jump("app://device/1");
        matrix.log("page log");
        matrix.close();
        // The actions are posted to the main looper, so none of their effects can be seen until it
        // is idled.
        idle();
        assertEquals("http://example.com/system", shadowOf(mActivity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // The first three events are onPageStarted, onProgressChanged and onPageFinished from
        // loaded(), which is why the sublist starts at index 3.
        assertEquals("[takePhoto photo-1, onGetBackgroundColor #80112233, onGetBackgroundColor #112233, "
                + "onJumpNative app://device/1, onFinish]", mEvents.subList(3, mEvents.size()).toString());
        assertEquals(200, shadowOf((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // A photo handed back under its key reaches the page as a notifyPhoto event that carries
        // the key and the image data unchanged.
        client.notifyPhoto("photo-1", "aGk=");
        idle();
        assertEquals("{\"key\":\"photo-1\",\"image\":\"aGk=\"}", lastEvent2("notifyPhoto").toString());
    }
}
