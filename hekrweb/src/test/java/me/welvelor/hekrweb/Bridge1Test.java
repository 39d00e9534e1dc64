/*
 * Drives bridge1 from the page side with call1(name, json, callbackId) and reads each answer back
 * by its callback id. The first test checks the answers to queries and the effect of logout and
 * LAN control. The second checks that actions reach the app, including intents, vibration and
 * activity results, and that those results come back. The third calls the page from Java with
 * awkward text and checks that the page's answer reaches the Java callback only for the right id,
 * and only once.
 */
package me.welvelor.hekrweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.IHekrWebClient;

public class Bridge1Test extends WebTestBase {

    /**
     * Only for answers that are objects; boolean and absent answers are read with answer1
     * directly.
     */
    private JSONObject answer(String callbackId) throws JSONException {
        return (JSONObject) answer1(callbackId);
    }

    @Test
    public void bridge1AnswersThePagesQueries() throws JSONException {
        loaded();
        call1("currentUser", "{}", "c1");
        assertEquals("token-1", answer("c1").getJSONObject("obj").getString("access_token"));
        call1("msgId", "{}", "c2");
        call1("msgId", "{}", "c3");
        // Two msgId calls in a row must answer consecutive numbers.
        assertEquals(answer("c2").getInt("obj") + 1, answer("c3").getInt("obj"));
        call1("login", "{\"userName\":\"u\",\"password\":\"p\"}", "c4");
        assertEquals("401", answer("c4").getJSONObject("obj").getString("error"));
        Hekr.getHekrLANControl().setLANControlEnabled(true);
        call1("IsLocalControlEnable", "{}", "c5");
        assertTrue(answer("c5").getBoolean("OnLocalControlFlag"));
        call1("logout", "{}", "c6");
        // logout answers with an empty object and clears the token, which the next line checks.
        assertEquals(0, answer("c6").length());
        assertNull(Hekr.getHekrUser().getToken());
        call1("unknown", "{}", "c7");
        // An unknown call gets no answer at all, not an empty one.
        assertNull(answer1("c7"));
    }

    @Test
    public void bridge1ActionsReachTheAppAndItsResultsGoBack() throws JSONException {
        IHekrWebClient client = loaded();
        call1("close", "{}", "a1");
        call1("closeAll", "{}", "a2");
        call1("qrScan", "{}", "a3");
        call1("touchIDAuth", "{}", "a4");
        // Events 3 to 5 must be exactly these, in order; qrScan must open the scanner with request
        // code 10001.
        assertEquals("[onFinish, onAllPageClosed, openScan 10001]", mEvents.subList(3, 6).toString());
        client.notifyActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("result", "qr-code"));
        client.notifyFingerPrintResult(true);
        // The results are posted to the main looper, so it is idled before the answers are read.
        idle();
        assertEquals("qr-code", answer("a3").getString("code"));
        assertEquals(true, answer1("a4"));

        call1("open", "{\"url\":\"http://example.com/help\"}", "a5");
        Intent opened = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/help", opened.getDataString());
        call1("notify", "{\"n\":1}", "a6");
        List<JSONObject> messages = fromJava();
        JSONObject notify = messages.get(messages.size() - 1);
        assertEquals("onNotify", notify.getString("handlerName"));
        assertEquals(1, notify.getJSONObject("data").getInt("n"));
        call1("playSound", "{\"type\":\"Vibrate\"}", "a7");
        // A "Vibrate" sound must vibrate for 1000 ms.
        assertEquals(1000, shadowOf((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        view().answerScript("backgroundColor", "\"rgb(0, 128, 9)\"");
        call1("bodyUpdate", "{}", "a8");
        // The page's rgb(0, 128, 9) must reach the app as hex: 0 gives 00, 128 gives 80 and 9
        // gives 09, making #008009.
        assertTrue(mEvents.toString(), mEvents.contains("onGetBackgroundColor #008009"));
        assertEquals(0, answer("a8").length());
    }

    @Test
    public void thePagesAnswerReachesItsCallbackOnceAndTextSurvivesTheScript() throws JSONException {
        loaded();
        Object[] answered = new Object[1];
        // The text holds every character the escaper handles, so it must arrive in the page
        // unchanged.
        String text = "it's \"quoted\" \\ back\nslash\r\u2028";
        view().callHandler1("ask", text, data -> answered[0] = data);
        idle();
        List<JSONObject> messages = fromJava();
        JSONObject ask = messages.get(messages.size() - 1);
        assertEquals(text, ask.getString("data"));
        String callbackId = ask.getString("callbackId");
        // An unknown callback id must not reach the callback; the real id reaches it once, and a
        // repeat answer is ignored.
        bridge1()._handleMessageFromJs(null, "java_cb_0", "{\"ok\":false}", null, null);
        assertNull(answered[0]);
        bridge1()._handleMessageFromJs(null, callbackId, "{\"ok\":true}", null, null);
        assertTrue(((JSONObject) answered[0]).getBoolean("ok"));
        answered[0] = null;
        bridge1()._handleMessageFromJs(null, callbackId, "{\"ok\":true}", null, null);
        assertNull(answered[0]);
    }
}
