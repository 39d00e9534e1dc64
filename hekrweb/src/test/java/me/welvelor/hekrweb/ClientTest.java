/*
 * Covers the client's life cycle as the app sees it. The tests build a client with HekrWeb's
 * builder or with the init calls and check the errors raised when a part is missing. They check
 * the page URL that load and reload give the view, and the listener and bridge calls made as the
 * page loads. They also cover the back key and the difference between reset and destroy. Each test
 * starts from WebTestBase's fresh activity, server and D1 bean, and reads the outcome from the
 * client's view, the recorded events and the scripts the view ran.
 */
package me.welvelor.hekrweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import me.welvelor.hekrweb.utils.HekrWebBeanUtil;
import me.welvelor.sdk.DeviceType;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.IHekrWebClient;
import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.utils.AppIdUtil;

public class ClientTest extends WebTestBase {

    @Test
    public void buildMakesAClientForAContainerOrACallersViewAndRefusesWhatIsMissing() {
        // Clearing the debuggable flag before build turns remote debugging off. Setting the flag
        // again and creating another view turns it on, so the preference follows the flag at the
        // time a view is created.
        mActivity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        IHekrWebClient client = builder().setViewGroup(mContainer).build();
        assertTrue(client.hasInitialized());
        assertSame(client, view().getHekrWebClient());
        assertFalse(XWalkPreferences.getValue(XWalkPreferences.REMOTE_DEBUGGING));
        assertFalse(XWalkPreferences.getValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE));
        mActivity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        new HekrXWalkView(mActivity);
        assertTrue(XWalkPreferences.getValue(XWalkPreferences.REMOTE_DEBUGGING));

        // Each of the three builders lacks exactly one part, and the exception message names the
        // part that is missing.
        assertEquals("HekrWebInterface can not be null", assertThrows(NullPointerException.class,
                () -> new HekrWeb().getWebBuilder().setViewGroup(mContainer).setHekrWebBean(mBean).build()).getMessage());
        assertEquals("Container or View can not be null", assertThrows(NullPointerException.class,
                () -> builder().build()).getMessage());
        assertEquals("HekrWebBean can not be null", assertThrows(NullPointerException.class,
                () -> builder().setHekrWebBean(null).setViewGroup(mContainer).build()).getMessage());
        // A client from createWebClient is not initialized until init or initWithWeb succeeds, and
        // both failures below leave it uninitialized.
        IHekrWebClient created = new HekrWeb().createWebClient();
        assertEquals("HekrWebInterface is not allowed to be null", assertThrows(NullPointerException.class,
                () -> created.init(null, mContainer, mBean)).getMessage());
        assertEquals("WebView is not a instance of HekrXWalkView", assertThrows(IllegalArgumentException.class,
                () -> created.initWithWeb(mWebInterface, new View(mActivity), mBean)).getMessage());
        assertFalse(created.hasInitialized());
    }

    @Test
    public void loadGivesTheViewTheDevicePageUrl() {
        // Loading a client that was never initialized returns without throwing.
        new HekrWeb().createWebClient().load();
        mBean.setParams(Collections.singletonMap("a", "1"));
        IHekrWebClient client = builder().setViewGroup(mContainer).setPushJsonMessage("push").build();
        client.setRunVirtual(true);
        client.load();
        // The query parameters come in this order: devTid, ctrlKey, ppk, lang, the bean's params,
        // appId, notifydata with the push message, runVirtual=1 when running virtually, and
        // cache_random last.
        String expected = url(H5_PATH) + "?devTid=D1&ctrlKey=ctrl-D1&ppk=ppk-D1&lang=en-US&a=1&appId="
                + AppIdUtil.getAppId(mActivity) + "web&notifydata=push&runVirtual=1&cache_random=";
        String loaded = view().getUrl();
        assertTrue(loaded, loaded.startsWith(expected));
        // cache_random ends the URL with exactly 32 letters or digits.
        assertTrue(loaded, loaded.substring(expected.length()).matches("[A-Za-z0-9]{32}"));
    }

    @Test
    public void pageUrlAddsSubDevTidForSubDevicesAndKeepsOnlyNonEmptyParams() {
        String appId = AppIdUtil.getAppId(mActivity) + "web";
        HekrWebBean sub = bean("G1", "http://h/p.html", DeviceType.DEVICE_SUB);
        sub.setSubDevTid("S1");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        // The entry with an empty value ("b") and the entry with an empty key ("") are dropped,
        // leaving only a=1.
        params.put("b", "");
        params.put("", "c");
        sub.setParams(params);
        // A sub-device adds subDevTid right after devTid. An empty push message leaves notifydata
        // out, and a false runVirtual leaves runVirtual out.
        assertEquals("http://h/p.html?devTid=G1&subDevTid=S1&ctrlKey=ctrl-G1&ppk=ppk-G1&lang=en-US&a=1&appId="
                + appId, HekrWebBeanUtil.convertToUrl(sub, "", false));
        HekrWebBean gate = bean("G1", "http://h/p.html", DeviceType.DEVICE_GATE);
        // A gateway gets no subDevTid, and "n" as the push message gives notifydata=n.
        assertEquals("http://h/p.html?devTid=G1&ctrlKey=ctrl-G1&ppk=ppk-G1&lang=en-US&appId=" + appId
                + "&notifydata=n", HekrWebBeanUtil.convertToUrl(gate, "n", false));
        // A null bean gives an empty string whatever the other arguments are.
        assertEquals("", HekrWebBeanUtil.convertToUrl(null, "n", true));
    }

    @Test
    public void reloadSwapsWhatIsGivenAndLoadsAgain() throws JSONException {
        IHekrWebClient client = new HekrWeb().createWebClient();
        // Reloading before init throws NullPointerException.
        assertThrows(NullPointerException.class, () -> client.reload("{}"));
        client.init(mWebInterface, mContainer, mBean, "first");
        // Reloading with a bean keeps the push message given to init, and the page then hears only
        // the new bean's device.
        client.reload(bean("D2", url(H5_PATH), DeviceType.DEVICE_COMMON));
        assertTrue(view().getUrl(), view().getUrl().contains("?devTid=D2&") && view().getUrl().contains("&notifydata=first&"));
        // The D1 message is dropped and the D2 message reaches the page, as the single
        // notifyDevEvent shows.
        Hekr.getHekrClient().receive("{\"params\":{\"devTid\":\"D1\"}}");
        Hekr.getHekrClient().receive("{\"params\":{\"devTid\":\"D2\"}}");
        idle();
        assertEquals("[{\"params\":{\"devTid\":\"D2\"}}]", events2("notifyDevEvent").toString());
        // A reload with only a string swaps the push message and keeps the D2 bean; the JSON
        // appears in the URL unencoded.
        client.reload("{\"p\":1}");
        assertTrue(view().getUrl(), view().getUrl().contains("?devTid=D2&") && view().getUrl().contains("&notifydata={\"p\":1}&"));
        // Reloading with both a bean and a string swaps both.
        client.reload(mBean, "third");
        assertTrue(view().getUrl(), view().getUrl().contains("?devTid=D1&") && view().getUrl().contains("&notifydata=third&"));
    }

    @Test
    public void appHearsOfThePageAndTheUserGoesToThePageOnce() throws JSONException {
        IHekrWebClient client = loaded();
        String page = view().getUrl();
        // The listener hears start, progress 100 and finish for the loaded URL, in that order.
        assertEquals(Arrays.asList("onPageStarted " + page, "onProgressChanged 100", "onPageFinished " + page), mEvents);
        // Bridge 1 calls onUserChange once, with the user under data.obj and the token as
        // access_token. Bridge 2 sends both a user event and a notifyUser event.
        assertEquals(Collections.singletonList("onUserChange"), calls1());
        JSONObject user = fromJava().get(0).getJSONObject("data").getJSONObject("obj");
        assertEquals("uid-1", user.getString("uid"));
        assertEquals("token-1", user.getString("access_token"));
        assertEquals("uid-1", lastEvent2("user").getJSONObject("obj").getString("uid"));
        assertEquals("token-1", lastEvent2("notifyUser").getString("token"));
        // A second load of the same client tells neither bridge about the user again.
        client.load();
        idle();
        assertEquals(1, calls1().size());
        assertEquals(1, events2("notifyUser").size());

        XWalkResourceClient resources = view().getResourceClient();
        // A load error on the page reaches the listener as code 30001 with a fixed message, not as
        // the engine's -2.
        resources.onReceivedLoadError(view(), -2, "net::ERR_FAILED", page);
        assertTrue(mEvents.contains("onPageError 30001 Web page failed to load"));
        // The listener's answer decides: app: URLs are taken over and other URLs load.
        assertTrue(resources.shouldOverrideUrlLoading(view(), "app:scan"));
        assertFalse(resources.shouldOverrideUrlLoading(view(), "http://other/"));
        boolean[] cancelled = {false};
        // Alerts are answered by calling the result handler that was passed in, and the call
        // returns true.
        assertTrue(view().getUIClient().onJsAlert(view(), page, "alert", () -> cancelled[0] = true));
        assertTrue(cancelled[0]);
    }

    @Test
    public void backAsksThePageToGoBackAndFinishesWhenItCannot() {
        IHekrWebClient client = loaded();
        // answerScript sets what the view reports for evaluating Hekr.back(). True means the page
        // went back itself, so the app is not finished.
        view().answerScript("Hekr.back()", "true");
        client.notifyBackPressed();
        idle();
        assertFalse(mEvents.contains("onFinish"));
        // False means the page could not go back, and the app then gets onFinish.
        view().answerScript("Hekr.back()", "false");
        client.notifyBackPressed();
        idle();
        assertTrue(mEvents.contains("onFinish"));
    }

    @Test
    public void resetStopsTheClientAndDestroysOnlyAViewItMade() {
        IHekrWebClient client = loaded();
        HekrXWalkView made = view();
        // reset removes the view the client made from the container and takes the _Matrix bridge
        // off it. The client is left uninitialized, so reload throws again.
        client.reset();
        assertFalse(client.hasInitialized());
        assertEquals(0, mContainer.getChildCount());
        assertNull(made.getJavascriptInterface("_Matrix"));
        assertThrows(NullPointerException.class, () -> client.reload("{}"));

        HekrXWalkView own = new HekrXWalkView(mActivity);
        mContainer.addView(own);
        IHekrWebClient second = builder().setWebView(own).build();
        second.load();
        idle();
        // destroy leaves a caller's view in its place, with the bridge still attached.
        second.destroy();
        assertSame(own, view());
        HekrWebBridge2 matrix = (HekrWebBridge2) own.getJavascriptInterface("_Matrix");
        assertNotNull(matrix);
        // Counting the view's scripts before the calls shows that, after destroy, page messages,
        // incoming cloud messages and LAN changes run no script on the view.
        int scripts = own.getScripts().size();
        matrix.send("{\"action\":\"appSend\",\"msgId\":1,\"params\":{\"devTid\":\"D1\"}}");
        bridge1()._handleMessageFromJs("{}", null, null, "c1", "currentUser");
        Hekr.getHekrClient().receive("{\"params\":{\"devTid\":\"D1\"}}");
        Hekr.getHekrLANControl().setLANControlEnabled(true);
        idle();
        assertEquals(scripts, own.getScripts().size());
    }
}
