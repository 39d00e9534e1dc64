/*
 * Checks how a page's commands reach the device over the cloud or the LAN, and how device
 * messages, network changes and LAN status reach the page through both bridges. Commands go out
 * through bridge 1's "send" handler or through bridge 2's send. The client routes them by its
 * control type together with the state of Hekr's cloud client and LAN control, and each sent
 * message is read back from the records those objects keep. Replies and incoming messages are fed
 * in with receive or answer, and they reach the page only after idle() runs the posted work.
 */
package me.welvelor.hekrweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Collections;

import me.welvelor.sdk.CloudHostType;
import me.welvelor.sdk.DeviceType;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.HekrClient;
import me.welvelor.sdk.HekrLANControl;
import me.welvelor.sdk.IHekrWebClient;
import me.welvelor.sdk.web.WebControlType;

public class DeviceTest extends WebTestBase {
    /**
     * The default cloud host, which the tests connect and disconnect.
     */
    private static final String HOST = CloudHostType.HOST_DEFAULT.toString();
    /**
     * A bridge 2 appSend for D1 with msgId 7, used wherever only the route matters.
     */
    private static final String APP_SEND = "{\"action\":\"appSend\",\"msgId\":7,\"params\":{\"devTid\":\"D1\"}}";

    @Test
    public void sendGoesToTheCloudOrTheLanAndTheAnswerComesBack() throws JSONException {
        IHekrWebClient client = loaded();
        HekrClient cloud = Hekr.getHekrClient();
        cloud.connect(HOST);
        // The cloud does not receive the page's msgId 99999, so the reply must be matched back by
        // the msgId that was actually sent.
        call1("send", "{\"tid\":\"D1\",\"raw\":false,\"command\":{\"action\":\"devSend\",\"msgId\":99999}}", "s1");
        JSONObject sent = cloud.getSentMessages().get(0);
        assertEquals("devSend", sent.getString("action"));
        assertNotEquals(99999, sent.getInt("msgId"));
        // A reply that carries the sent msgId is handed to the page as the answer to callback s1.
        cloud.receive("{\"msgId\":" + sent.getInt("msgId") + ",\"action\":\"devSendResp\"}");
        idle();
        assertEquals("devSendResp", ((JSONObject) answer1("s1")).getJSONObject("obj").getString("action"));

        client.setControlType(WebControlType.TYPE_LAN);
        Hekr.getHekrLANControl().setLANControlEnabled(true);
        HekrLANControl.Device device = Hekr.getHekrLANControl().addDevice("D1");
        // Over the LAN the page's msgId 7 goes out unchanged, and the device's reply reaches the
        // page as a notifyDevEvent.
        bridge2().send(APP_SEND);
        idle();
        assertEquals(7, device.getSentMessages().get(0).getInt("msgId"));
        device.answer("{\"msgId\":7,\"action\":\"appSendResp\"}");
        idle();
        assertEquals("appSendResp", lastEvent2("notifyDevEvent").getString("action"));
    }

    @Test
    public void sendRoutesByControlTypeAndWhatIsOnlineAndAnswersErrors() throws JSONException {
        IHekrWebClient client = loaded();
        HekrClient cloud = Hekr.getHekrClient();
        HekrLANControl lan = Hekr.getHekrLANControl();
        // Every case reuses the same D1 LAN device; its online state and the other switches are
        // set again at the start of each case.
        HekrLANControl.Device device = lan.addDevice("D1");
        // control type, cloud online, LAN enabled, device online: where a send goes
        Object[][] cases = {
                {WebControlType.TYPE_CLOUD, true, true, true, "cloud"},
                {WebControlType.TYPE_CLOUD, false, true, true, "error"},
                {WebControlType.TYPE_LAN, true, true, false, "lan"},
                {WebControlType.TYPE_LAN, true, false, true, "error"},
                {WebControlType.TYPE_CLOUD_OTHERWISE_LAN, true, true, true, "cloud"},
                {WebControlType.TYPE_CLOUD_OTHERWISE_LAN, false, true, false, "lan"},
                {WebControlType.TYPE_LAN_OTHERWISE_CLOUD, true, true, false, "lan"},
                {WebControlType.TYPE_LAN_OTHERWISE_CLOUD, true, false, true, "cloud"},
                {WebControlType.TYPE_LAN_IF_ONLINE_OTHERWISE_CLOUD, true, true, false, "cloud"},
                {WebControlType.TYPE_LAN_IF_ONLINE_OTHERWISE_CLOUD, true, true, true, "lan"},
                {WebControlType.TYPE_LAN_IF_ONLINE_OTHERWISE_CLOUD, false, false, true, "error"},
        };
        // The table shows these rules. Cloud needs the cloud connected. LAN needs LAN control
        // enabled but not the device online. The OTHERWISE types fall back when their first choice
        // is unavailable. LAN_IF_ONLINE also needs the device itself online before it chooses LAN.
        for (Object[] c : cases) {
            client.setControlType((WebControlType) c[0]);
            if ((Boolean) c[1]) {
                cloud.connect(HOST);
            } else {
                cloud.disconnect(HOST);
            }
            lan.setLANControlEnabled((Boolean) c[2]);
            device.setOnline((Boolean) c[3]);
            // The counts are taken before the send, so the route is whichever record grew; if
            // neither grew, the send counts as an error.
            int toCloud = cloud.getSentMessages().size();
            int toLan = device.getSentMessages().size();
            int answers = events2("notifyDevEvent").size();
            bridge2().send(APP_SEND);
            idle();
            String route = cloud.getSentMessages().size() > toCloud ? "cloud"
                    : device.getSentMessages().size() > toLan ? "lan" : "error";
            assertEquals(Arrays.toString(c), c[4], route);
            // An error is answered to the page as exactly one extra notifyDevEvent with a fixed
            // message.
            if (route.equals("error")) {
                assertEquals(answers + 1, events2("notifyDevEvent").size());
                assertEquals("Web socket and LAN socket are either not available",
                        lastEvent2("notifyDevEvent").getString("error"));
            }
        }

        // A bridge 1 send without command and raw is answered on its callback with an error.
        call1("send", "{\"tid\":\"D1\"}", "e1");
        assertEquals("Data from Js does not contains tid or command or raw",
                ((JSONObject) answer1("e1")).getString("error"));
        // A bridge 2 send without msgId is answered with an error in a notifyDevEvent instead.
        bridge2().send("{\"action\":\"appSend\",\"params\":{}}");
        idle();
        assertEquals("Data from Js does not contains msgId or action or params", lastEvent2("notifyDevEvent").getString("error"));
        client.setControlType(WebControlType.TYPE_LAN);
        lan.setLANControlEnabled(true);
        // Over the LAN, a device with no entry in LAN control gives "No LAN device connected!",
        // and the group send below is refused.
        bridge2().send("{\"action\":\"appSend\",\"msgId\":8,\"params\":{\"devTid\":\"D9\"}}");
        idle();
        assertEquals("No LAN device connected!", lastEvent2("notifyDevEvent").getString("error"));
        bridge2().send("{\"action\":\"appGroupSend\",\"msgId\":9,\"params\":{\"groupId\":\"g\"}}");
        idle();
        assertEquals("Group is not support in LAN Control", lastEvent2("notifyDevEvent").getString("error"));
    }

    @Test
    public void deviceMessagesReachThePageThroughBothBridges() throws JSONException {
        loaded();
        // The recv handler registers a filter under funcId f1. A matching message is answered on
        // callback r1 with the funcId, and the message under obj.
        call1("recv", "{\"funcId\":\"f1\",\"filter\":{\"action\":\"devSend\"}}", "r1");
        // The raw message holds CR LF, quotes, an apostrophe and backslashes. It checks that both
        // bridges escape it into a script literal that evalLiteral reads back as equal JSON.
        String raw = "{\"action\":\"devSend\",\r\n\"params\":{\"devTid\":\"D1\",\"data\":{\"text\":\"it's \\\"on\\\"\\\\\\n\"}}}";
        Hekr.getHekrClient().receive(raw);
        idle();
        JSONObject received = (JSONObject) answer1("r1");
        assertEquals("f1", received.getString("funcId"));
        assertEquals(new JSONObject(raw).toString(), received.getJSONObject("obj").toString());
        // Bridge 1 also calls onRecv for the matched message.
        assertEquals("onRecv", calls1().get(calls1().size() - 1));
        assertEquals(new JSONObject(raw).toString(), lastEvent2("notifyDevEvent").toString());
    }

    @Test
    public void bridge2ReceivesOnlyItsDeviceUnlessTheBeanSaysGroup() throws JSONException {
        // A sub-device bean for G1/S1 lets through only messages whose devTid and subDevTid both
        // match.
        mBean = bean("G1", url(H5_PATH), DeviceType.DEVICE_SUB);
        mBean.setSubDevTid("S1");
        loaded();
        HekrClient cloud = Hekr.getHekrClient();
        cloud.receive("{\"params\":{\"devTid\":\"D2\"}}");
        cloud.receive("{\"params\":{\"devTid\":\"G1\",\"subDevTid\":\"S2\"}}");
        cloud.receive("{\"params\":{\"devTid\":\"G1\",\"subDevTid\":\"S1\",\"n\":1}}");
        idle();
        assertEquals(1, events2("notifyDevEvent").size());
        assertEquals(1, lastEvent2("notifyDevEvent").getJSONObject("params").getInt("n"));

        // A new container makes view() find the new client's view, so the events counted below are
        // only its own.
        mContainer = new FrameLayout(mActivity);
        mBean = bean("D1", url(H5_PATH), DeviceType.DEVICE_COMMON);
        // The group param lets a message for another device, D2, reach the page.
        mBean.setParams(Collections.singletonMap("group", "true"));
        loaded();
        cloud.receive("{\"params\":{\"devTid\":\"D2\"}}");
        idle();
        assertEquals(1, events2("notifyDevEvent").size());
    }

    @Test
    public void pageHearsOfNetworkAndLanControlChanges() throws JSONException {
        loaded();
        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Each connectivity broadcast becomes a notifyNetwork event: Wi-Fi gives "WiFi", and no
        // active network gives "NotReachable".
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("[{\"network\":\"WiFi\"}, {\"network\":\"NotReachable\"}]", events2("notifyNetwork").toString());

        HekrLANControl lan = Hekr.getHekrLANControl();
        lan.addDevice("D1").setOnline(true);
        lan.setLANControlEnabled(true);
        lan.setLANControlEnabled(false);
        idle();
        // Bridge 1 gets onLocalControlFlag on the enable and on the disable. The third message
        // from Java is the last of these, with lan false.
        assertEquals("[onUserChange, onLocalControlFlag, onLocalControlFlag]", calls1().toString());
        assertEquals("{\"lan\":false}", fromJava().get(2).getString("data"));
        // The first two notifyControl events report LAN with D1 online, and the last reports Cloud
        // after LAN is disabled.
        assertEquals("[{\"mode\":\"LAN\",\"online\":true}, {\"mode\":\"LAN\",\"online\":true}, {\"mode\":\"Cloud\"}]",
                events2("notifyControl").toString());
    }

    @Test
    public void lanStatusOfThisDeviceIsToldOncePerChange() throws JSONException {
        loaded();
        HekrLANControl lan = Hekr.getHekrLANControl();
        HekrLANControl.Device device = lan.addDevice("D1");
        device.setOnline(true);
        // Repeating the same online state sends nothing, and neither do changes to another device
        // such as D2; only D1's two changes reach the page.
        device.setOnline(true);
        lan.addDevice("D2").setOnline(true);
        device.setOnline(false);
        idle();
        assertEquals("[{\"mode\":\"LAN\",\"online\":true}, {\"mode\":\"LAN\",\"online\":false}]",
                events2("notifyControl").toString());
    }
}
