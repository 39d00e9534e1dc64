/*
 * Connects an XWalkView H5 device-control page to the SDK's cloud and LAN clients. Init validates
 * a HekrWebBean, creates or adopts the view, and registers two sets of JavaScript bridge handlers.
 * It also subscribes to cloud-connection, network and LAN status events, then load downloads and
 * caches the page's zip bundle when caching is on before loading the page. Page calls flow through
 * handleSend1 or handleSend2 into sendMessage, which picks cloud or LAN by mControlType and
 * answers through the bridge callback, wrapped in "obj" for version 1 pages and passed as-is for
 * version 2. Device messages reach the page through filters kept in mFilters. An init call must
 * precede load and reload, and reset undoes every registration.
 */
package me.welvelor.hekrweb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.welvelor.hekrweb.utils.DownLoadH5;
import me.welvelor.hekrweb.utils.FileUtil;
import me.welvelor.hekrweb.utils.HekrWebBeanUtil;
import me.welvelor.hekrweb.utils.UrlUtil;
import me.welvelor.sdk.CloudHostType;
import me.welvelor.sdk.Constants;
import me.welvelor.sdk.DeviceType;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.HekrSDK;
import me.welvelor.sdk.IHekrDeviceClient;
import me.welvelor.sdk.IHekrWebClient;
import me.welvelor.sdk.dispatcher.IMessageFilter;
import me.welvelor.sdk.dispatcher.MessageFilter;
import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.http.HekrRawCallback;
import me.welvelor.sdk.inter.HekrClientListener;
import me.welvelor.sdk.inter.HekrLANStatusListener;
import me.welvelor.sdk.inter.HekrMsgCallback;
import me.welvelor.sdk.inter.HekrWebActionListener;
import me.welvelor.sdk.monitor.NetObservable;
import me.welvelor.sdk.monitor.NetType;
import me.welvelor.sdk.monitor.NetworkMonitor;
import me.welvelor.sdk.utils.AndroidErrorMap;
import me.welvelor.sdk.utils.LogUtil;
import me.welvelor.sdk.utils.MessageCounter;
import me.welvelor.sdk.utils.NetworkUtil;
import me.welvelor.sdk.web.HekrWebInterface;
import me.welvelor.sdk.web.WebControlType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * One instance drives one page view at a time; the bean, pending callbacks, filters and listeners
 * all belong to that view until reset clears them.
 */
class HekrWebClient implements IHekrWebClient {

    private static final String TAG = HekrWebClient.class.getSimpleName();

    /**
     * Passed to openScan and matched again in notifyActivityResult, which is how a scan result
     * finds its way back to the pending qrScan callback.
     */
    private static final int SCAN_AUTH_REQUEST_CODE = 10001;

    private HekrWebInterface mWebInterface;
    private HekrXWalkView mXWalkView;
    private HekrWebBean mWebBean;
    /**
     * Filled only by putExtraMessages and cleared by reset; this class stores the map and never
     * reads it itself.
     */
    private Map<String, Object> mExtraMessages;
    /**
     * Optional; every use below checks it for null, so a page runs without one but cannot report
     * lifecycle events, colours, photos or scans to the host.
     */
    private HekrWebActionListener mHekrWebActionListener;

    /**
     * These three listener instances are kept so reset can unregister exactly the objects that
     * initSet registered.
     */
    private WebNetObservable mWebNetObservable;
    private WebHekrClientListener mHekrClientListener;
    private WebLANListener mWebLANListener;
    /**
     * Fetched lazily on the first version 1 "Vibrate" request and reused afterwards; the version 2
     * "vibrate" handler looks up its own each time.
     */
    private Vibrator mVibrator;

    /**
     * Every filter handed to receiveMessage, both from page "recv" calls and from handleReceive2;
     * reset and a reload with a new bean pass each one to deceiveMessage.
     */
    private ArrayList<IMessageFilter> mFilters = new ArrayList<>();

    /**
     * Given to HekrWebBeanUtil.convertToUrl when the page URL is built; reload keeps the previous
     * value when passed null.
     */
    private String mPushJsonMessage;
    /**
     * When false, load skips the zip download and shouldInterceptLoadRequest lets every request go
     * to the network; reset restores it to true.
     */
    private boolean mUseCache;
    /**
     * Guards the user push in onLoadFinished so it happens once per init cycle; only reset clears
     * it, so later reloads do not resend the user.
     */
    private boolean hasInitHekrUser;
    /**
     * Set as the last step of initSet and cleared as the last step of reset; while false, load
     * logs and returns and reload throws.
     */
    private boolean hasInitialized;
    /**
     * True only when createXWalkView built the view; reset then detaches and destroys it, while a
     * caller-supplied view is left in place.
     */
    private boolean initByViewGroup;

    /**
     * Routing policy read on every send by sendMessage and sendGroupMessage; the constructor and
     * reset both set it to cloud only.
     */
    private WebControlType mControlType;
    /**
     * Pending qrScan callback, answered by notifyActivityResult; a second qrScan before a result
     * arrives replaces the first callback.
     */
    private BridgeCallback mScanCallback;
    /**
     * Pending touchIDAuth callback; notifyFingerPrintResult answers it but does not clear it, so
     * later results go to the same callback until reset.
     */
    private BridgeCallback mFingerPrintCallback;
    /**
     * Reply-shape tags: version 1 replies are wrapped as {"obj": ...}, version 2 replies are
     * passed to the page unchanged.
     */
    private static final int JS_VERSION_1 = 1;
    private static final int JS_VERSION_2 = 2;
    /**
     * Handed to convertToUrl on each loadPage; reset turns it off again.
     */
    private boolean mRunVirtual;

    /**
     * Only the extra-message map and the cloud-only control type are set here; the client is not
     * usable until one of the init overloads runs.
     */
    HekrWebClient() {
        this.mExtraMessages = new HashMap<>();
        this.mControlType = WebControlType.TYPE_CLOUD;
    }

    /**
     * init with WebView.
     *
     * @param webInterface
     * @param webView
     * @param hekrWebBean
     */
    @Override
    public void initWithWeb(HekrWebInterface webInterface, View webView,
                            HekrWebBean hekrWebBean) {
        // Delegates with no push message and caching on.
        initWithWeb(webInterface, webView, hekrWebBean, null, true);
    }

    /**
     * init with WebView.
     *
     * @param webInterface
     * @param webView
     * @param hekrWebBean
     * @param pushJsonMessage Json messages that need to be sent to html.
     */
    @Override
    public void initWithWeb(HekrWebInterface webInterface, View webView,
                            HekrWebBean hekrWebBean, String pushJsonMessage) {
        // Delegates with caching on.
        initWithWeb(webInterface, webView, hekrWebBean, pushJsonMessage, true);
    }

    /**
     * init with WebView.
     *
     * @param webInterface
     * @param webView
     * @param hekrWebBean
     * @param pushJsonMessage Json messages that need to be sent to html.
     * @param useCache        Whether use cache of html.
     */
    @Override
    public void initWithWeb(HekrWebInterface webInterface, View webView,
                            HekrWebBean hekrWebBean, String pushJsonMessage,
                            boolean useCache) {
        // Validation throws before any field changes, so a rejected call leaves the client exactly
        // as it was.
        isInitLegal(webInterface, null, webView, hekrWebBean);
        // The cast cannot fail here because isInitLegal already rejected views that are not
        // HekrXWalkView.
        setXWalkView((HekrXWalkView) webView);
        // Must run after the view is set: initSet registers bridge handlers and the resource
        // client on mXWalkView and silently skips both if it is null.
        initSet(webInterface, hekrWebBean, pushJsonMessage, useCache);
    }

    /**
     * init without WebView. Pass Group view here so we can add WebView to group later.
     *
     * @param webInterface
     * @param contentView
     * @param hekrWebBean
     */
    @Override
    public void init(HekrWebInterface webInterface, ViewGroup contentView,
                     HekrWebBean hekrWebBean) {
        // Delegates with no push message and caching on.
        init(webInterface, contentView, hekrWebBean, null, true);
    }

    /**
     * init without WebView. Pass Group view here so we can add WebView to group later.
     *
     * @param webInterface
     * @param contentView
     * @param hekrWebBean
     * @param pushJsonMessage Json messages that need to be sent to html.
     */
    @Override
    public void init(HekrWebInterface webInterface, ViewGroup contentView,
                     HekrWebBean hekrWebBean, String pushJsonMessage) {
        // Delegates with caching on.
        init(webInterface, contentView, hekrWebBean, pushJsonMessage, true);
    }

    /**
     * init without WebView. Pass Group view here so we can add WebView to group later.
     *
     * @param webInterface
     * @param contentView
     * @param hekrWebBean
     * @param pushJsonMessage Json messages that need to be sent to html.
     * @param useCache        Whether use cache of html.
     */
    @Override
    public void init(HekrWebInterface webInterface, ViewGroup contentView,
                     HekrWebBean hekrWebBean, String pushJsonMessage,
                     boolean useCache) {
        // webView is passed as null, so isInitLegal throws unless contentView is non-null, which
        // createXWalkView relies on when it adds the new view.
        isInitLegal(webInterface, contentView, null, hekrWebBean);
        // The new view fills the group and is owned by this client, so reset will remove and
        // destroy it.
        createXWalkView(webInterface.getContext(), contentView);
        initSet(webInterface, hekrWebBean, pushJsonMessage, useCache);
    }

    /**
     * Throws NullPointerException for a missing interface, context, bean, or both views, and
     * IllegalArgumentException for a view of the wrong type; problems inside the bean are only
     * logged by checkBeanInfo and do not stop init.
     */
    private void isInitLegal(HekrWebInterface webInterface,
                             ViewGroup contentView, View webView, HekrWebBean hekrWebBean) {
        if (webInterface == null) {
            throw new NullPointerException(
                    "HekrWebInterface is not allowed to be null");
        }

        if (webInterface.getContext() == null) {
            throw new NullPointerException("Context is not allowed to be null");
        }

        if (hekrWebBean == null) {
            throw new NullPointerException(
                    "HekrWebBean is not allowed to be null");
        }

        // One of the two views is enough; each init overload passes null for the one it does not
        // use.
        if (contentView == null && webView == null) {
            throw new NullPointerException(
                    "ViewGroup or View is not allowed to be null");
        }

        if (webView != null && !(webView instanceof HekrXWalkView)) {
            throw new IllegalArgumentException(
                    "WebView is not a instance of HekrXWalkView");
        }

        checkBeanInfo(hekrWebBean);
    }

    /**
     * Builds a view that fills its parent in both directions and links it back to this client.
     */
    private void createXWalkView(Context context, ViewGroup contentView) {
        mXWalkView = new HekrXWalkView(context, this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mXWalkView.setLayoutParams(layoutParams);
        contentView.addView(mXWalkView);
        // Records ownership so reset knows it may detach and destroy this view.
        initByViewGroup = true;
    }

    private void setXWalkView(HekrXWalkView xWalkView) {
        mXWalkView = xWalkView;
        // The view keeps a reference back to this client; ownership stays with the caller, so
        // reset leaves it attached.
        mXWalkView.setHekrWebClient(this);
        initByViewGroup = false;
    }

    /**
     * Stores the inputs first because getHost and handleReceive2 both read mWebBean; after that
     * the handlers, listeners and resource client are attached, and hasInitialized is set only
     * once all of them are in place.
     */
    private void initSet(HekrWebInterface webInterface,
                         HekrWebBean hekrWebBean, String pushJsonMessage, boolean useCache) {
        this.mWebInterface = webInterface;
        this.mWebBean = hekrWebBean;
        this.mPushJsonMessage = pushJsonMessage;
        this.mUseCache = useCache;
        LogUtil.d(TAG, "HekrWebBean: " + mWebBean.toString());

        // The version 1 handlers go in before version 2; registerHandler2 ends by calling
        // handleReceive2, which builds the device filter from the bean stored just above.
        registerHandler1();
        registerHandler2();

        mHekrClientListener = new WebHekrClientListener();
        // getHost resolves the bean's host or a default one, and the same host must be used again
        // when reset or reload removes this listener.
        Hekr.getHekrClient().addHekrClientListener(mHekrClientListener, getHost());
        mWebNetObservable = new WebNetObservable();
        // Network on/off events feed the version 2 "notifyNetwork" push.
        NetworkMonitor.getInstance().add(mWebNetObservable);
        mWebLANListener = new WebLANListener();
        // LAN status events feed the "onLocalControlFlag" and "notifyControl" pushes.
        Hekr.getHekrLANControl().addLANStatusChangeListener(mWebLANListener);

        // Installs HekrResourceClient, which answers page requests from the unpacked zip cache.
        setResourceInfo();

        hasInitialized = true;
    }

    /**
     * Only logs when the H5 URL, ctrlKey or ppk is empty; it never throws, so init goes on with an
     * incomplete bean.
     */
    private void checkBeanInfo(HekrWebBean bean) {
        if (bean.getType() != DeviceType.DEVICE_SUB) {
            if (TextUtils.isEmpty(bean.getH5Url())
                    || TextUtils.isEmpty(bean.getCtrlKey())
                    || TextUtils.isEmpty(bean.getPpk())) {
                LogUtil.e(TAG, "H5page、ctrlKey and ppk are not allowed to be null");
            }
        } else {
            if (TextUtils.isEmpty(bean.getH5Url())
                    || TextUtils.isEmpty(bean.getCtrlKey())
                    || TextUtils.isEmpty(bean.getPpk())) {
                LogUtil.e(TAG, "H5page、ctrlKey and ppk are not allowed to be null");
            }
        }
    }

    @Override
    public void setWebActionListener(HekrWebActionListener hekrWebActionListener) {
        this.mHekrWebActionListener = hekrWebActionListener;
    }

    @Override
    public void load() {
        // A reset client has a null bean and hasInitialized false, so this guard also stops loads
        // after reset.
        if (mWebBean == null || !hasInitialized) {
            LogUtil.e(TAG, "Please init HekrWebClient first");
            return;
        }
        String h5Url = mWebBean.getH5Url();
        // The digest of the H5 URL names the cache directory; setResourceInfo uses the same
        // digest, so downloaded files and intercepted requests point to one directory.
        String md5 = UrlUtil.getUrlMD5(h5Url);
        // The zip URL, not the H5 URL, is what gets downloaded; the page itself loads later and
        // asynchronously, once the download succeeds or fails.
        String url = mWebBean.getH5Zip();
        shouldDownloadH5(url, md5);
    }

    private void loadPage() {
        // Returns silently without a bean or view; a null URL from convertToUrl likewise loads
        // nothing.
        if (mWebBean == null || mXWalkView == null) {
            return;
        }

        String fullUrl = HekrWebBeanUtil.convertToUrl(mWebBean, mPushJsonMessage, mRunVirtual);
        if (fullUrl != null) {
            // A fresh 32-character cache_random value is appended on every load, so each load asks
            // for a different URL; shouldInterceptLoadRequest strips query strings, so cached
            // files still match.
            String randomFlag = UrlUtil.getRandomString(32);
            fullUrl = fullUrl + "&cache_random=" + randomFlag;
            mXWalkView.loadUrl(fullUrl);
        }
    }

    @Override
    public void reload(String pushJsonMessage) {
        reload(null, pushJsonMessage);
    }

    @Override
    public void reload(HekrWebBean hekrWebBean) {
        reload(hekrWebBean, null);
    }

    @Override
    public void reload(HekrWebBean hekrWebBean, String pushJsonMessage) {
        // Unlike load, which only logs, an uninitialized reload throws.
        if (!hasInitialized) {
            throw new NullPointerException("Please init HekrWebClient first");
        }

        // A null bean keeps the current device, filters and listener; only a new bean swaps them.
        if (hekrWebBean != null) {
            checkBeanInfo(hekrWebBean);
            // the receivers and the client listener follow the new device and its host
            for (IMessageFilter filter : mFilters) {
                // Every filter is dropped, including ones the page added through "recv"; only the
                // device filter from handleReceive2 is rebuilt below, so the page must call "recv"
                // again to get those messages back.
                Hekr.getHekrClient().deceiveMessage(filter);
            }
            mFilters.clear();
            // Removal runs before mWebBean changes so getHost still returns the old host; the add
            // afterwards uses the new bean's host.
            Hekr.getHekrClient().removeHekrClientListener(mHekrClientListener, getHost());
            mWebBean = hekrWebBean;
            Hekr.getHekrClient().addHekrClientListener(mHekrClientListener, getHost());
            handleReceive2();
        }

        // A null message keeps the previous one; reload offers no way to clear it.
        if (pushJsonMessage != null) {
            mPushJsonMessage = pushJsonMessage;
        }

        // A new resource client picks up the new bean's URL prefix and digest, so cache lookups
        // follow the new page.
        setResourceInfo();

        // load checks the cache again and may download a new zip before the page loads.
        load();
    }

    /**
     * Does nothing without a view or bean; otherwise the client gets the H5 URL with its last path
     * component removed, which getResourceFile strips from request URLs to find the relative file
     * path.
     */
    private void setResourceInfo() {
        if (mXWalkView == null || mWebBean == null) {
            return;
        }

        String urlWithoutLast = UrlUtil.deletingLastPathComponent(mWebBean.getH5Url());
        String md5 = UrlUtil.getUrlMD5(mWebBean.getH5Url());
        mXWalkView.setUserResourceClient(new HekrResourceClient(mXWalkView, urlWithoutLast,
                md5));
    }

    @Override
    public void putExtraMessages(Map<String, Object> messages) {
        // putAll replaces values for keys already present; a null map throws NullPointerException
        // from HashMap.putAll.
        mExtraMessages.putAll(messages);
    }

    @Override
    public Map<String, Object> getExtraMessages() {
        // Returns the live map, so changes the caller makes are visible here and are wiped by
        // reset.
        return mExtraMessages;
    }

    @Override
    public void useCache(boolean useCache) {
        // Takes effect on the next load and on every request intercepted after the change.
        this.mUseCache = useCache;
    }

    @Override
    public void setControlType(WebControlType controlType) {
        // Read on every send, so a change applies to the next message without a reload.
        this.mControlType = controlType;
    }

    @Override
    public HekrWebBean getHekrWebBean() {
        return mWebBean;
    }

    @Override
    public boolean hasInitialized() {
        return hasInitialized;
    }

    @Override
    public void setRunVirtual(boolean virtual) {
        this.mRunVirtual = virtual;
    }

    @Override
    public boolean getRunVirtual() {
        return mRunVirtual;
    }

    /**
     * Closing the pages is left entirely to the listener; without one this does nothing.
     */
    private void removeAllWebView() {
        if (mHekrWebActionListener != null) {
            mHekrWebActionListener.onAllPageClosed();
        }
    }

    /**
     * Version 1 bridge API: each name becomes a page-callable function. Most handlers return at
     * once when the page passes no callback, since they have nowhere to reply. getDevices, log and
     * share are registered with empty bodies, so those calls are accepted but never answered.
     */
    private void registerHandler1() {
        if (mXWalkView == null) {
            return;
        }

        //设置handler1方式调用
        mXWalkView.registerHandler1("currentUser", new BridgeHandler() {
            @Override
            public void handle(Object data, final BridgeCallback callback) {
                if (callback == null) {
                    return;
                }
                // The reply shape is {"obj":{"uid":...,"access_token":...}}, the same object
                // initHekrUser pushes on the first page load.
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();
                try {
                    jsonObject2.put("uid", Hekr.getHekrUser().getUserId());
                    jsonObject2.put("access_token", Hekr.getHekrUser().getToken());

                    jsonObject.put("obj", jsonObject2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callback.callback(jsonObject);
            }
        });

        mXWalkView.registerHandler1("getDevices", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
            }
        });

        mXWalkView.registerHandler1("login", new BridgeHandler() {
            @Override
            public void handle(Object data, final BridgeCallback callback) {
                handleLogin(data, callback);
            }
        });

        mXWalkView.registerHandler1("log", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
            }
        });

        mXWalkView.registerHandler1("logout", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback == null) {
                    return;
                }
                // Logout is started with no callback, and the page gets an empty object at once
                // without waiting for the outcome.
                Hekr.getHekrUser().logout(null);
                callback.callback(new JSONObject());
            }
        });

        mXWalkView.registerHandler1("close", new BridgeHandler() {
            @Override
            public void handle(Object data, final BridgeCallback callback) {
                if (callback == null) {
                    return;
                }
                // A callback is required to get this far but is never called; the host interface
                // closes the page instead.
                LogUtil.d(TAG, "Js close WebView");
                if (mWebInterface != null) {
                    mWebInterface.onFinish();
                }
            }
        });

        mXWalkView.registerHandler1("closeAll", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback == null) {
                    return;
                }
                // Parameters are only logged; closing is delegated through removeAllWebView.
                if (data != null && !TextUtils.isEmpty(data.toString())) {
                    String closeAll = data.toString();
                    LogUtil.d(TAG, "Close all, params: " + closeAll);
                }
                removeAllWebView();
                LogUtil.d(TAG, "Js close all WebView");
                callback.callback(new JSONObject());
            }
        });

        mXWalkView.registerHandler1("playSound", new BridgeHandler() {
            @Override
            public void handle(Object data, final BridgeCallback callback) {
                handleVibrator(data, callback);
            }
        });

        mXWalkView.registerHandler1("qrScan", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                // A context is required before the scanner is opened and the callback stored.
                if (callback == null || mWebInterface.getContext() == null) {
                    return;
                }
                if (mHekrWebActionListener != null) {
                    mHekrWebActionListener.openScan(SCAN_AUTH_REQUEST_CODE);
                }
                // Stored even when no listener exists to open the scanner, in which case the page
                // simply waits.
                mScanCallback = callback;
            }
        });

        mXWalkView.registerHandler1("touchIDAuth", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback == null) {
                    return;
                }
                // Only stores the callback; the host must run the fingerprint check and report
                // through notifyFingerPrintResult.
                mFingerPrintCallback = callback;
            }
        });

        mXWalkView.registerHandler1("msgId", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    // The next value from MessageCounter is returned as {"obj": n}; the counter is
                    // global, not per page.
                    jsonObject.put("obj", MessageCounter.increaseCount());
                    callback.callback(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mXWalkView.registerHandler1("send", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                handleSend1(data, callback);
            }
        });

        mXWalkView.registerHandler1("recv", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                handleReceive1(data, callback);
            }
        });

        mXWalkView.registerHandler1("notify", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback == null) {
                    return;
                }
                // The page's data is sent back into the page through its own "onNotify" handler;
                // the callback of the original "notify" call is never answered.
                mXWalkView.callHandler1("onNotify", data, new BridgeCallback() {
                    @Override
                    public void callback(Object data) {
                        LogUtil.d(TAG, "Js notify data: " + data.toString());
                    }
                });
            }
        });

        mXWalkView.registerHandler1("share", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
            }
        });

        mXWalkView.registerHandler1("bodyUpdate", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                handleBodyUpdate(data, callback);
            }
        });

        mXWalkView.registerHandler1("IsLocalControlEnable", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                if (callback == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                // Local control is reported only when the cloud connection for this host is down
                // and LAN control is enabled; for example cloud offline with LAN enabled gives
                // {"OnLocalControlFlag":true}, while cloud online gives false even with LAN on.
                boolean onLanFlag = !Hekr.getHekrClient().isOnline(getHost()) && Hekr.getHekrLANControl().isLANControlEnabled();
                try {
                    jsonObject.put("OnLocalControlFlag", onLanFlag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.callback(jsonObject);
            }
        });

        mXWalkView.registerHandler1("open", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                handleOpenUrl1(data, callback);
            }
        });
    }

    /**
     * Version 2 bridge API: most of these handlers ignore the callback and reply, if at all,
     * through later callHandler2 pushes such as "notifyPhoto", "notifyNetwork", "notifyControl"
     * and "notifyDevEvent".
     */
    private void registerHandler2() {
        if (mXWalkView == null) {
            return;
        }

        //设置handler2方式调用
        mXWalkView.registerHandler2("send", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                handleSend2(data, callback);
            }
        });

        mXWalkView.registerHandler2("photo", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                // Null or empty data does nothing, and non-string data is ignored silently.
                if (data == null || TextUtils.isEmpty(data.toString())) {
                    return;
                }
                if (data instanceof String) {
                    String uuid = (String) data;
                    if (mHekrWebActionListener != null) {
                        mHekrWebActionListener.takePhoto(uuid);
                    }
                }
            }
        });

        mXWalkView.registerHandler2("close", new BridgeHandler() {
            @Override
            public void handle(Object data, final BridgeCallback callback) {
                // Unlike the version 1 "close", this one works without a callback.
                LogUtil.d(TAG, "Js2 close WebView");
                if (mWebInterface != null) {
                    mWebInterface.onFinish();
                }
            }
        });

        mXWalkView.registerHandler2("vibrate", new BridgeHandler() {
            @Override
            public void handle(Object data, final BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 vibrate");
                // Data is a string of milliseconds, so "200" vibrates for 200 ms; a non-numeric
                // string throws NumberFormatException, which the catch below swallows, and
                // non-string data is ignored.
                if (data instanceof String) {
                    try {
                        int mills = Integer.parseInt((String) data);
                        Vibrator vibrator = (Vibrator) mWebInterface.getContext()
                                .getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            vibrator.vibrate(mills);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mXWalkView.registerHandler2("color", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 color");
                // setBackgroundColor accepts only "#" strings of length 7 or 9, such as "#ff0000".
                if (data instanceof String) {
                    String rgba = (String) data;
                    setBackgroundColor(rgba);
                }
            }
        });

        mXWalkView.registerHandler2("open", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 open url");
                // Both "url" and "system" are required; if either is missing, getString or
                // getBoolean throws, the catch logs it, and nothing opens.
                if (data instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) data;
                    try {
                        String url = jsonObject.getString("url");
                        boolean system = jsonObject.getBoolean("system");
                        handleOpenUrl2(url, system);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mXWalkView.registerHandler2("jump", new BridgeHandler() {
            @Override
            public void handle(Object data, BridgeCallback callback) {
                LogUtil.d(TAG, "Js2 jump through url");
                if (data instanceof String) {
                    String url = (String) data;
                    if (mHekrWebActionListener != null) {
                        // The URL goes to the host unchanged; this class does not interpret it.
                        mHekrWebActionListener.onJumpNative(url);
                    }
                }
            }
        });

        // Registers the device filter here, so every init subscribes the page to device events
        // without the page asking.
        handleReceive2();
    }

    private void unregisterHandler1() {
        if (mXWalkView != null) {
            mXWalkView.unregisterHandler1();
        }
    }

    private void unregisterHandler2() {
        if (mXWalkView != null) {
            mXWalkView.unregisterHandler2();
        }
    }

    /**
     * Serves files from the unpacked zip cache in place of network requests and forwards page
     * lifecycle events to the action listener. Its prefix and digest are fixed at construction,
     * which is why setResourceInfo builds a new one whenever the bean changes.
     */
    private class HekrResourceClient extends ResourceClient {

        private String urlWithoutLast;
        private String urlWithoutLastMD5;

        HekrResourceClient(XWalkView view, String url, String md5) {
            super(view);
            this.urlWithoutLast = url;
            this.urlWithoutLastMD5 = md5;
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            // onPageStarted fires only for URLs containing the bean's H5 URL; every other load is
            // only logged.
            if (mWebBean != null && url.contains(mWebBean.getH5Url())
                    && mHekrWebActionListener != null) {
                mHekrWebActionListener.onPageStarted(url);
            }
            LogUtil.d(TAG, "OnPageStarted, URL: " + url);
            super.onLoadStarted(view, url);
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode,
                                        String description, String failingUrl) {
            LogUtil.d(TAG, "onReceivedLoadError, failing url: " + failingUrl);
            LogUtil.d(TAG, "onReceivedLoadError, code: " + errorCode
                    + ", description: " + description);

            if (mHekrWebActionListener != null) {
                // The listener always receives code 30001 and its mapped text, whatever the engine
                // reported; the real code and description appear only in the log.
                mHekrWebActionListener.onPageError(30001,
                        AndroidErrorMap.errMap.get(30001));
            }
            super.onReceivedLoadError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            LogUtil.d(TAG, "OnPageFinished, URL: " + url);

            // The user is pushed through both bridge versions after the first finished load, when
            // the page's handlers exist; the flag stops repeats until reset.
            if (!hasInitHekrUser) {
                hasInitHekrUser = true;
                initHekrUser();
                initHekrUser2();
            }

            if (mHekrWebActionListener != null) {
                mHekrWebActionListener.onPageFinished(url);
            }
            super.onLoadFinished(view, url);
        }

        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
            if (mHekrWebActionListener != null) {
                mHekrWebActionListener.onProgressChanged(progressInPercent);
            }
            super.onProgressChanged(view, progressInPercent);
        }

        @Override
        public XWalkWebResourceResponse shouldInterceptLoadRequest(
                XWalkView view, XWalkWebResourceRequest request) {
            // Requests pass through to the network when caching is off, the bean has no zip, or
            // that zip is still downloading, so files from an unfinished download are not served.
            if (mWebBean != null) {
                try {
                    String zip = mWebBean.getH5Zip();
                    if (!TextUtils.isEmpty(zip)) {
                        // The zip URL is decoded to match the form shouldDownloadH5 gives to
                        // startDownLoadH5, so isDownloading checks the same key.
                        zip = URLDecoder.decode(zip, "utf-8");
                    }
                    if (!mUseCache || TextUtils.isEmpty(zip)
                            || DownLoadH5.isDownloading(zip)) {
                        return super.shouldInterceptLoadRequest(view, request);
                    }

                    String url = request.getUrl().toString();
                    LogUtil.d(TAG, "ShouldInterceptLoadRequest, url: " + url);

                    // Drops the query string, so ".../h5/js/app.js?v=2" is looked up as
                    // ".../h5/js/app.js"; the cache_random value added by loadPage is removed this
                    // way as well.
                    int position = url.lastIndexOf("?");
                    if (position != -1) {
                        url = url.substring(0, position);
                    }

                    // A missing file, or one outside the digest directory, falls through to the
                    // network load below.
                    if (hasCachedResource(url)) {
                        LogUtil.d(TAG, "Has Cache resource");
                        XWalkWebResourceResponse response = getResourceResponse(url);
                        if (response != null) {
                            LogUtil.d(TAG, "Return resource in cache");
                            return response;
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return super.shouldInterceptLoadRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            LogUtil.d(TAG, "ShouldOverrideUrlLoading: " + url);
            // The listener gets the first say; if it returns false, the engine's default handling
            // decides.
            if (mHekrWebActionListener != null) {
                return mHekrWebActionListener.shouldOverrideUrlLoading(url)
                        || super.shouldOverrideUrlLoading(view, url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        private boolean hasCachedResource(String urlWithParams) {
            // An empty prefix or digest means no cache lookup is possible, so the request goes to
            // the network.
            if (TextUtils.isEmpty(urlWithoutLast) || TextUtils.isEmpty(urlWithoutLastMD5)) {
                return false;
            }
            File resFile = getResourceFile(urlWithParams, urlWithoutLast, urlWithoutLastMD5);
            String path = resFile.toString();
            LogUtil.d(TAG, "Resource file path: " + path);

            // The file must resolve inside the digest directory and be a regular file; directories
            // and paths that escape the directory are not served.
            boolean flag = isInsideResourceDirectory(resFile) && resFile.exists() && resFile.isFile();
            if (!flag) {
                LogUtil.d(TAG, "There is no resource in cache or the file type is incompatible");
            } else {
                LogUtil.d(TAG, "There is resource in cache and the file type is compatible");
            }

            return flag;
        }

        /**
         * Picks a MIME type from the file extension, so an unlisted type such as ".gif" is sent as
         * application/octet-stream; "utf-8" is declared for every type, images included.
         */
        private XWalkWebResourceResponse getResourceResponse(String url) {
            File resourceFile = getResourceFile(url, urlWithoutLast, urlWithoutLastMD5);
            if (!isInsideResourceDirectory(resourceFile)) {
                return null;
            }
            String path = resourceFile.toString();
            String mimeType;
            if (path.endsWith(".js")) {
                mimeType = "application/x-javascript";
            } else if (path.endsWith(".html")) {
                mimeType = "text/html";
            } else if (path.endsWith(".css")) {
                mimeType = "text/css";
            } else if (path.endsWith(".jpeg")) {
                mimeType = "image/jpeg";
            } else if (path.endsWith(".png")) {
                mimeType = "image/png";
            } else if (path.endsWith(".ttf")) {
                mimeType = "application/x-font-ttf";
            } else if (path.endsWith(".svg")) {
                mimeType = "image/svg+xml";
            } else if (path.endsWith(".jpg")) {
                mimeType = "image/jpeg";
            } else if (path.endsWith(".woff")) {
                mimeType = "application/x-font-woff";
            } else {
                mimeType = "application/octet-stream";
            }
            try {
                // The open stream is handed to the response; if the file vanished after
                // hasCachedResource, null is returned and the caller falls back to the network.
                InputStream inputStream = new FileInputStream(resourceFile);
                return createXWalkWebResourceResponse(mimeType, "utf-8", inputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        private File getResourceFile(String urlWithParams, String urlWithoutLast, String urlWithoutLastMD5) {

            String subPath = urlWithParams.replace(urlWithoutLast, "");
            File resFile = new File(urlWithoutLastMD5, subPath);
            return new File(FileUtil.getHtmlSourceDirectory(mWebInterface.getContext()), resFile.toString());
        }

        /**
         * Compares canonical paths, which resolve ".." and symbolic links; the target must start
         * with the base plus a separator, so the base itself and a sibling such as "<md5>x" both
         * fail, and a subPath like "/../other/f.js" is rejected.
         */
        private boolean isInsideResourceDirectory(File file) {
            try {
                String base = new File(FileUtil.getHtmlSourceDirectory(mWebInterface.getContext()),
                        urlWithoutLastMD5).getCanonicalPath();
                String target = file.getCanonicalPath();
                return target.startsWith(base + File.separator);
            } catch (IOException e) {
                // Any IOException counts as outside, so the request goes to the network.
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Pushes a JSON string with "token", "uid" and an always-empty "name" to "notifyUser"; putOpt
     * leaves out a key whose value is null, as when no user is logged in.
     */
    private void initHekrUser2() {
        if (mXWalkView != null) {

            String token = Hekr.getHekrUser().getToken();
            String uid = Hekr.getHekrUser().getUserId();
            String name = "";

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.putOpt("token", token);
                jsonObject.putOpt("uid", uid);
                jsonObject.putOpt("name", name);
                mXWalkView.callHandler2("notifyUser", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the same {"obj":{"uid","access_token"}} shape the version 1 "currentUser" handler
     * returns.
     */
    private void initHekrUser() {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObject2 = new JSONObject();
        try {
            jsonObject2.put("uid", Hekr.getHekrUser().getUserId());
            jsonObject2.put("access_token", Hekr.getHekrUser().getToken());

            jsonObject.put("obj", jsonObject2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        userChange(jsonObject);
    }

    private void userChange(JSONObject jsonObject) {
        if (mXWalkView != null) {
            // Version 1 pages get "onUserChange" with a no-op callback; version 2 pages get "user"
            // with the JSONObject itself, whereas most other callHandler2 pushes here send
            // strings.
            mXWalkView.callHandler1("onUserChange", jsonObject,
                    new BridgeCallback() {
                        @Override
                        public void callback(Object data) {
                        }
                    });
            //Js使用方式2调用
            mXWalkView.callHandler2("user", jsonObject);
        } else {
            LogUtil.d(TAG, "updateUser->onUserChange, bridge is null!");
        }
    }

    @Override
    public void notifyActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SCAN_AUTH_REQUEST_CODE:
                // A cancelled scan or one with no data leaves the pending callback unanswered.
                if (mXWalkView != null && data != null && resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String result = bundle.getString("result");
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // The reply is {"code": result} without an "obj" wrapper, although
                            // qrScan is a version 1 call; a null result makes put drop the key.
                            jsonObject.put("code", result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LogUtil.d(TAG, "Scan: " + jsonObject.toString());
                        mScanCallback.callback(jsonObject);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void notifyFingerPrintResult(boolean success) {
        if (mFingerPrintCallback != null) {
            // The Boolean is passed as it is, with no JSON wrapper.
            mFingerPrintCallback.callback(success);
        }
    }

    @Override
    public void notifyBackPressed() {
        LogUtil.d(TAG, "--notifyBackPressed--");
        if (mXWalkView != null) {
            // The script lets the page handle back through Hekr.back or Matrix.back and returns
            // true if one of them exists.
            mXWalkView.evaluateJavascript("(function () {\n"
                    + "    if (window.Hekr && Hekr.back) {\n"
                    + "        console.log('on back');\n"
                    + "        Hekr.back();\n"
                    + "        return true;\n"
                    + "    } else if (window.Matrix && Matrix.back) {\n"
                    + "        console.log('on back');\n"
                    + "        Matrix.back();\n"
                    + "        return true;\n"
                    + "    }\n" + "    return false;\n" + "})()",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // The engine sends the result as a JSON string; only "true" parses as
                            // true, so "false", "null" or any script failure closes the page
                            // through onFinish.
                            boolean flag = Boolean.parseBoolean(s);
                            if (!flag && mWebInterface != null) {
                                mWebInterface.onFinish();
                            }
                        }
                    });
        }
    }

    @Override
    public void notifyPhoto(String key, String base64) {
        if (mXWalkView != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("key", key);
                jsonObject.put("image", base64);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtil.d(TAG, "BackPhoto: " + jsonObject.toString());
            // The photo is pushed as a JSON string {"key","image"}.
            mXWalkView.callHandler2("notifyPhoto", jsonObject.toString());
        }
    }

    @Override
    public void reset() {
        // Filters are deregistered but mFilters itself is not cleared here.
        for (IMessageFilter filter : mFilters) {
            Hekr.getHekrClient().deceiveMessage(filter);
        }

        unregisterHandler1();
        unregisterHandler2();

        // Runs before mWebBean is nulled, so getHost returns the same host the listener was added
        // with.
        if (mHekrClientListener != null) {
            Hekr.getHekrClient().removeHekrClientListener(mHekrClientListener, getHost());
        }
        if (mWebNetObservable != null) {
            NetworkMonitor.getInstance().remove(mWebNetObservable);
        }
        if (mWebLANListener != null) {
            Hekr.getHekrLANControl().removeLANStatusChangeListener(mWebLANListener);
        }

        if (mHekrWebActionListener != null) {
            // From here on, handlers that fire late find a null interface, bean or listener and
            // skip their work, since each use above checks for null.
            mHekrWebActionListener = null;
        }

        mWebInterface = null;
        mWebBean = null;
        mPushJsonMessage = null;
        mUseCache = true;
        mExtraMessages.clear();
        hasInitHekrUser = false;
        mScanCallback = null;
        mFingerPrintCallback = null;
        mControlType = WebControlType.TYPE_CLOUD;
        mRunVirtual = false;

        // Only a view built by init(ViewGroup) is detached and destroyed; a caller's view stays
        // attached with its handlers unregistered.
        if (mXWalkView != null
                && mXWalkView.getParent() != null
                && mXWalkView.getParent() instanceof ViewGroup
                && initByViewGroup) {
            ViewGroup viewGroup = (ViewGroup) mXWalkView.getParent();
            viewGroup.removeView(mXWalkView);
        }
        if (mXWalkView != null && initByViewGroup) {
            mXWalkView.removeAllViews();
            mXWalkView.onDestroy();
            mXWalkView = null;
        }

        // Cleared last, so load refuses to run until a new init call.
        hasInitialized = false;
    }

    @Override
    public void destroy() {
        LogUtil.d(TAG, "Destroy HekrWebClient");
        // Destroying is the same as reset; the client can be initialized again afterwards.
        reset();
    }

    /**
     * Only logs connection changes; the page is not told about them.
     */
    private class WebHekrClientListener implements HekrClientListener {

        @Override
        public void onConnected() {
            LogUtil.d(TAG, "On websocket connected");
        }

        @Override
        public void onDisconnected() {
            LogUtil.d(TAG, "On websocket disconnected");
        }
    }

    /**
     * Reports reachability to version 2 pages as "WiFi", "WWAN" or "NotReachable"; a connected
     * type other than WiFi or mobile also reports "NotReachable".
     */
    private class WebNetObservable implements NetObservable {

        @Override
        public void onNetOn() {
            try {
                if (mXWalkView != null) {
                    NetType netType = NetworkUtil
                            .getConnectedType(mXWalkView.getContext());
                    JSONObject jsonObject = new JSONObject();
                    if (netType == NetType.WIFI) {
                        jsonObject.put("network", "WiFi");
                    } else if (netType == NetType.MOBILE) {
                        jsonObject.put("network", "WWAN");
                    } else {
                        jsonObject.put("network", "NotReachable");
                    }
                    mXWalkView.callHandler2("notifyNetwork", jsonObject.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNetOff() {
            try {
                if (mXWalkView != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("network", "NotReachable");
                    mXWalkView.callHandler2("notifyNetwork", jsonObject.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * state and preState hold the last two online readings for this device, so
     * onDeviceStatusChanged pushes only when the reading changes; they belong to the listener and
     * survive a reload.
     */
    private class WebLANListener implements HekrLANStatusListener {
        private int UNKNOWN = 0;
        private int ONLINE = 1;
        private int OFFLINE = 2;
        private int state = UNKNOWN;
        private int preState = UNKNOWN;

        @Override
        public void onStatusChanged(boolean enable) {
            LogUtil.d(TAG, "On Lan enabled: " + enable);
            if (mXWalkView != null) {
                JSONObject lan = new JSONObject();
                try {
                    lan.put("lan", enable);
                    // Version 1 pages get {"lan": enable} as a string.
                    mXWalkView.callHandler1("onLocalControlFlag", lan.toString(), new BridgeCallback() {
                        @Override
                        public void callback(Object data) {
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject2 = new JSONObject();
                    // Example: LAN enabled with this device's LAN client online gives
                    // {"mode":"LAN","online":true}; LAN disabled gives {"mode":"Cloud"} with no
                    // "online" key.
                    jsonObject2.put("mode", enable ? "LAN" : "Cloud");
                    if (enable) {
                        jsonObject2.put("online", false);
                        if (mWebBean != null) {
                            String devTid = mWebBean.getDevTid();
                            IHekrDeviceClient deviceClient = Hekr.getHekrLANControl().getDeviceClient(devTid);
                            if (deviceClient != null) {
                                boolean online = deviceClient.isOnline();
                                jsonObject2.put("online", online);
                            }
                        }
                    }
                    mXWalkView.callHandler2("notifyControl", jsonObject2.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDeviceStatusChanged(String devTid) {
            try {
                // Events for other devices are ignored.
                if (mWebBean != null && TextUtils.equals(devTid, mWebBean.getDevTid())) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("mode", "LAN");
                    jsonObject.put("online", false);
                    IHekrDeviceClient deviceClient = Hekr.getHekrLANControl().getDeviceClient(devTid);
                    if (deviceClient != null) {
                        boolean isOnline = deviceClient.isOnline();
                        // Example: the first online report moves UNKNOWN to ONLINE and is pushed;
                        // a second online report leaves state equal to preState and is not pushed;
                        // a later offline report is pushed.
                        preState = state;
                        state = isOnline ? ONLINE : OFFLINE;
                        jsonObject.put("online", isOnline);
                    }
                    if (state != preState && mXWalkView != null) {
                        mXWalkView.callHandler2("notifyControl", jsonObject.toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDeviceStatusError(String devTid, int code, String message) {
        }
    }

    /**
     * Version 1 send: expects {"tid","command","raw"}, and only the "command" object goes out,
     * routed by tid.
     */
    private void handleSend1(Object data, BridgeCallback callback) {
        // callbackErrorMessage itself skips a null callback, so a missing callback only logs.
        if (callback == null || data == null) {
            LogUtil.d(TAG, "Data is null or bridge is null");
            callbackErrorMessage(callback, "Data is null or bridge is null");
            return;
        }

        LogUtil.d(TAG, "Js1 send message: " + data.toString());
        try {
            JSONObject obj = new JSONObject(data.toString());
            if (!obj.has("tid") || !obj.has("command") || !obj.has("raw")) {
                LogUtil.d(TAG, "Data from Js does not contains tid or command or raw");
                callbackErrorMessage(callback, "Data from Js does not contains tid or command or raw");
                return;
            }

            String devTid = obj.getString("tid");
            Boolean raw = obj.getBoolean("raw");

            JSONObject command = new JSONObject(obj.getString("command"));
            // When raw is false, "msgId" is removed from the command before sending; when true,
            // the command goes out as the page wrote it.
            if (!raw) {
                command.remove("msgId");
            }

            sendMessage(devTid, command, callback, JS_VERSION_1);

        } catch (JSONException e) {
            e.printStackTrace();
            callbackErrorMessage(callback, "Json error");
        }
    }

    /**
     * Version 2 send: requires "action", "params" and "msgId" at the top level and sends the whole
     * object, not only params. Actions other than "appSend" and "appGroupSend" get no reply at
     * all.
     */
    private void handleSend2(Object data, BridgeCallback callback) {
        if (callback == null || data == null) {
            LogUtil.d(TAG, "Data is null or bridge is null");
            callbackErrorMessage(callback, "Data is null or bridge is null");
            return;
        }

        LogUtil.d(TAG, "Js2 send message: " + data.toString());
        try {
            JSONObject obj = new JSONObject(data.toString());
            if (!obj.has("action") || !obj.has("params") || !obj.has("msgId")) {
                LogUtil.d(TAG, "Data from Js does not contains msgId or action or params");
                callbackErrorMessage(callback, "Data from Js does not contains msgId or action or params");
                return;
            }

            String action = obj.getString("action");
            if (TextUtils.equals(action, "appSend")) {
                JSONObject params = obj.getJSONObject("params");
                // Keys alone are not enough; the emptiness check below rejects keys that are
                // present but empty.
                if (!params.has("devTid") && !params.has("subDevTid")) {
                    LogUtil.d(TAG, "Data from Js does not contains devTid");
                    callbackErrorMessage(callback, "Data from Js does not contains devTid");
                    return;
                }
                String devTid = null;
                String subDevTid = null;
                if (params.has("devTid")) {
                    devTid = params.getString("devTid");
                }

                if (params.has("subDevTid")) {
                    subDevTid = params.getString("subDevTid");
                }

                if (TextUtils.isEmpty(devTid) && TextUtils.isEmpty(subDevTid)) {
                    LogUtil.d(TAG, "DevTid and SunDevTid is invalid");
                    callbackErrorMessage(callback, "DevTid and SunDevTid is invalid");
                    return;
                }
                // Example: {"devTid":"","subDevTid":"S1"} routes with "S1"; the message sent still
                // contains both keys.
                if (TextUtils.isEmpty(devTid)) {
                    devTid = subDevTid;
                }

                sendMessage(devTid, obj, callback, JS_VERSION_2);

            } else if (TextUtils.equals(action, "appGroupSend")) {
                sendGroupMessage(obj, callback, JS_VERSION_2);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            callbackErrorMessage(callback, "Json error");
        }
    }

    /**
     * Each policy tries its preferred channel and then its fallback; when no branch sends, the
     * page gets the "not available" error. Example: under TYPE_LAN_IF_ONLINE_OTHERWISE_CLOUD, LAN
     * enabled but the device offline on LAN goes to the cloud if it is online. Under
     * TYPE_LAN_OTHERWISE_CLOUD, LAN enabled commits to LAN even if the device is missing there,
     * and sendToLAN then reports the error.
     */
    private void sendMessage(String devTid, JSONObject data, BridgeCallback callback, int version) {
        if (mControlType == WebControlType.TYPE_CLOUD_OTHERWISE_LAN) {
            if (Hekr.getHekrClient().isOnline(getHost())) {
                sendToCloud(devTid, data, callback, version);
                return;
            } else if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                sendToLAN(devTid, data, callback, version);
                return;
            }
        } else if (mControlType == WebControlType.TYPE_LAN_OTHERWISE_CLOUD) {
            if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                sendToLAN(devTid, data, callback, version);
                return;
            } else if (Hekr.getHekrClient().isOnline(getHost())) {
                sendToCloud(devTid, data, callback, version);
                return;
            }
        } else if (mControlType == WebControlType.TYPE_LAN_IF_ONLINE_OTHERWISE_CLOUD) {
            if (Hekr.getHekrLANControl().isLANControlEnabled()
                    && Hekr.getHekrLANControl().getDeviceClient(devTid) != null
                    && Hekr.getHekrLANControl().getDeviceClient(devTid).isOnline()) {
                sendToLAN(devTid, data, callback, version);
                return;
            } else if (Hekr.getHekrClient().isOnline(getHost())) {
                sendToCloud(devTid, data, callback, version);
                return;
            }
        } else if (mControlType == WebControlType.TYPE_CLOUD) {
            if (Hekr.getHekrClient().isOnline(getHost())) {
                sendToCloud(devTid, data, callback, version);
                return;
            }
        } else if (mControlType == WebControlType.TYPE_LAN) {
            if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                sendToLAN(devTid, data, callback, version);
                return;
            }
        }
        LogUtil.d(TAG, "Web socket and LAN socket are either not available");
        callbackErrorMessage(callback, "Web socket and LAN socket are either not available");
    }

    /**
     * Group messages go only to the cloud: the policies that would use LAN report an error in that
     * case, and the LAN-first policies log and use the cloud instead.
     */
    private void sendGroupMessage(JSONObject data, BridgeCallback callback, int version) {
        if (mControlType == WebControlType.TYPE_CLOUD_OTHERWISE_LAN) {
            if (Hekr.getHekrClient().isOnline(getHost())) {
                sendGroupToCloud(data, callback, version);
                return;
            } else if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                LogUtil.e(TAG, "Group is not supported in LAN Control");
                callbackErrorMessage(callback, "Group is not support in LAN Control");
                return;
            }
        } else if (mControlType == WebControlType.TYPE_LAN_OTHERWISE_CLOUD
                || mControlType == WebControlType.TYPE_LAN_IF_ONLINE_OTHERWISE_CLOUD) {
            if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                LogUtil.e(TAG, "Group is not supported in LAN Control. The message will be send by cloud");
            }
            if (Hekr.getHekrClient().isOnline(getHost())) {
                sendGroupToCloud(data, callback, version);
                return;
            }
        } else if (mControlType == WebControlType.TYPE_CLOUD) {
            if (Hekr.getHekrClient().isOnline(getHost())) {
                sendGroupToCloud(data, callback, version);
                return;
            }
        } else if (mControlType == WebControlType.TYPE_LAN) {
            if (Hekr.getHekrLANControl().isLANControlEnabled()) {
                LogUtil.e(TAG, "Group is not support in LAN Control");
                callbackErrorMessage(callback, "Group is not support in LAN Control");
                return;
            }
        }
        LogUtil.d(TAG, "Web socket and LAN socket are either not available");
        callbackErrorMessage(callback, "Web socket and LAN socket are either not available");
    }

    /**
     * devTid is not used here; the message already names its target and goes over this host's
     * cloud connection. Reply, timeout and error all answer the one callback.
     */
    private void sendToCloud(String devTid, JSONObject data, BridgeCallback callback, int version) {
        Hekr.getHekrClient().sendMessage(data, new HekrMsgCallback() {
            @Override
            public void onReceived(String raw) {
                LogUtil.d(TAG, "Message send back from Cloud: " + raw);
                sendBackToJs(raw, callback, version);
            }

            @Override
            public void onTimeout() {
                callbackTimeoutMessage(callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callbackErrorMessage(callback, errorMessage, version);
            }
        }, getHost());
    }

    private void sendToLAN(String devTid, JSONObject data, BridgeCallback callback, int version) {
        // Looks up the device's LAN client; if there is none, the page gets an error rather than a
        // cloud fallback.
        IHekrDeviceClient lanDeviceClient = Hekr.getHekrLANControl().getDeviceClient(devTid);
        if (lanDeviceClient != null) {
            lanDeviceClient.sendMessage(data, new HekrMsgCallback() {
                @Override
                public void onReceived(String raw) {
                    LogUtil.d(TAG, "Message send back from LAN: " + raw);
                    sendBackToJs(raw, callback, version);
                }

                @Override
                public void onTimeout() {
                    callbackTimeoutMessage(callback);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    callbackErrorMessage(callback, errorMessage, version);
                }
            });
        } else {
            LogUtil.e(TAG, "No LAN device connected!");
            callbackErrorMessage(callback, "No LAN device connected!");
        }
    }

    /**
     * Same flow as sendToCloud; the log text says LAN although the message goes through the cloud
     * client.
     */
    private void sendGroupToCloud(JSONObject data, final BridgeCallback callback, int version) {
        Hekr.getHekrClient().sendMessage(data, new HekrMsgCallback() {
            @Override
            public void onReceived(String raw) {
                LogUtil.d(TAG, "Message send back from LAN: " + raw);
                sendBackToJs(raw, callback, version);
            }

            @Override
            public void onTimeout() {
                callbackTimeoutMessage(callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callbackErrorMessage(callback, errorMessage, version);
            }
        }, getHost());
    }

    /**
     * Example: raw {"a":1} reaches a version 1 page as {"obj":{"a":1}} and a version 2 page as
     * {"a":1}. Raw that is not a JSON object throws, is logged, and the page gets no reply; with
     * no view, nothing is sent.
     */
    private void sendBackToJs(String raw, BridgeCallback callback, int version) {
        if (mXWalkView == null) {
            return;
        }
        try {
            if (version == JS_VERSION_1) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("obj", new JSONObject(raw));
                if (callback != null) {
                    callback.callback(jsonObject);
                }
            } else if (version == JS_VERSION_2) {
                JSONObject jsonObject = new JSONObject(raw);
                if (callback != null) {
                    callback.callback(jsonObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The {"error":"timeout"} reply is not wrapped for version 1 pages.
     */
    private void callbackTimeoutMessage(BridgeCallback callback) {
        if (mXWalkView == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error", "timeout");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (callback != null) {
            callback.callback(jsonObject);
        }
    }

    /**
     * The message is parsed first: JSON object text passes through as an object, array text gets
     * no reply, and anything else becomes {"error": message}. Example: handleLogin's HTTP code 401
     * tokenizes as a number and gives {"error":"401"}, which a version 1 page receives as
     * {"obj":{"error":"401"}}.
     */
    private void callbackErrorMessage(BridgeCallback callback,
                                      String errorMessage,
                                      int version) {
        if (mXWalkView == null) {
            return;
        }
        Object object;
        JSONObject jsonObject = null;
        try {
            object = new JSONTokener(errorMessage).nextValue();
            if (object instanceof JSONObject) {
                jsonObject = new JSONObject(errorMessage);
            } else if (object instanceof JSONArray) {
                LogUtil.d(TAG, "JsonArray, no callback");
            } else {
                jsonObject = new JSONObject();
                jsonObject.put("error", errorMessage);

            }
            if (callback != null && jsonObject != null) {

                if (version == JS_VERSION_1) {
                    JSONObject jsonObject2 = new JSONObject();
                    jsonObject2.put("obj", jsonObject);
                    callback.callback(jsonObject2);
                } else if (version == JS_VERSION_2) {
                    callback.callback(jsonObject);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as the versioned overload but never wraps in "obj"; it is used for local
     * validation errors on both bridge versions.
     */
    private void callbackErrorMessage(BridgeCallback callback,
                                      String errorMessage) {
        if (mXWalkView == null) {
            return;
        }
        Object object;
        JSONObject jsonObject = null;
        try {
            object = new JSONTokener(errorMessage).nextValue();
            if (object instanceof JSONObject) {
                jsonObject = new JSONObject(errorMessage);
            } else if (object instanceof JSONArray) {
                LogUtil.d(TAG, "JsonArray, no callback");
            } else {
                jsonObject = new JSONObject();
                jsonObject.put("error", errorMessage);

            }
            if (callback != null && jsonObject != null) {
                callback.callback(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects {"funcId","filter"}. Each call adds a filter kept until reset or reload, and every
     * matching message is delivered twice: to the stored callback, which therefore fires
     * repeatedly, and through the "onRecv" push.
     */
    private void handleReceive1(Object data, final BridgeCallback callback) {
        if (mXWalkView == null) {
            return;
        }

        if (callback == null || data == null
                || TextUtils.isEmpty(data.toString())) {
            return;
        }

        LogUtil.d(TAG, "Js1 wants to receive data: " + data.toString());

        try {
            final JSONObject object = new JSONObject(data.toString());

            final String funcId = object.getString("funcId");
            JSONObject filterObject = object.getJSONObject("filter");

            MessageFilter filter = new MessageFilter(filterObject);
            mFilters.add(filter);

            Hekr.getHekrClient().receiveMessage(filter, new HekrMsgCallback() {
                @Override
                public void onReceived(String raw) {
                    JSONObject c = new JSONObject();
                    try {
                        LogUtil.d(TAG, "Device or cloud send data to html: "
                                + raw + " ID:" + funcId);
                        c.put("funcId", funcId);
                        // If raw is not JSON, this throws before the callback runs, yet "onRecv"
                        // below still gets c holding only funcId.
                        c.put("obj", new JSONObject(raw));
                        callback.callback(c);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // 手机与硬件直接发送数据给web页面
                    if (mXWalkView != null) {
                        mXWalkView.callHandler1("onRecv", c,
                                new BridgeCallback() {
                                    @Override
                                    public void callback(Object data) {

                                    }
                                });
                    }
                }

                @Override
                public void onTimeout() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    LogUtil.d(TAG, "Receive Error: " + errorMessage);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the version 2 subscription from the bean: a filter on devTid, plus subDevTid for sub
     * devices, unless the bean's params hold "group" = "true", in which case every delivered
     * message passes. Each raw message is pushed to "notifyDevEvent" as a string.
     */
    private void handleReceive2() {
        if (mXWalkView == null) {
            return;
        }
        try {
            if (mWebBean != null) {
                IMessageFilter filter;
                if (mWebBean.getParams() == null
                        || mWebBean.getParams().get("group") == null
                        || !TextUtils.equals(mWebBean.getParams().get("group"), "true")) {
                    JSONObject filterObject = new JSONObject();
                    JSONObject paramsObject = new JSONObject();
                    // putOpt leaves out a null id, so a bean without one builds a filter with no
                    // such key.
                    paramsObject.putOpt("devTid", mWebBean.getDevTid());
                    if (mWebBean.getType() == DeviceType.DEVICE_SUB) {
                        paramsObject.putOpt("subDevTid", mWebBean.getSubDevTid());
                    }
                    filterObject.put("params", paramsObject);
                    LogUtil.d(TAG, "Js2 wants to receive data: "
                            + filterObject.toString());
                    filter = new MessageFilter(filterObject);
                } else {
                    LogUtil.d(TAG, "Js2 wants to receive data: no filter");
                    filter = new IMessageFilter() {
                        @Override
                        public boolean doFilter(String raw) {
                            return true;
                        }
                    };
                }
                // Kept in mFilters so reset and reload can deregister it.
                mFilters.add(filter);
                Hekr.getHekrClient().receiveMessage(filter, new HekrMsgCallback() {
                    @Override
                    public void onReceived(String raw) {
                        LogUtil.d(TAG, "Device or cloud send data to html2: " + raw);
                        // 手机与硬件直接发送数据给web页面
                        if (mXWalkView != null) {
                            mXWalkView.callHandler2("notifyDevEvent", raw);
                        }
                    }

                    @Override
                    public void onTimeout() {
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        LogUtil.d(TAG, "Receive Error: " + errorMessage);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a JSON object holding both "userName" and "password" starts a login; anything else gets
     * no reply at all.
     */
    private void handleLogin(Object data, final BridgeCallback callback) {
        if (mXWalkView == null) {
            return;
        }

        if (callback == null || data == null
                || TextUtils.isEmpty(data.toString())) {
            return;
        }

        try {
            JSONObject obj = new JSONObject(data.toString());
            if (obj.has("userName") && obj.has("password")) {

                Hekr.getHekrUser().login(obj.getString("userName"),
                        obj.getString("password"), new HekrRawCallback() {

                            @Override
                            public void onSuccess(int httpCode, byte[] responseBody) {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    // The response body is returned as a string inside "obj", not
                                    // parsed, and is decoded with the platform default charset.
                                    jsonObject.put("obj", new String(responseBody));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (mXWalkView != null) {
                                    callback.callback(jsonObject);
                                }
                            }

                            @Override
                            public void onError(int httpCode, byte[] errorResponse) {
                                // The HTTP status code becomes the error text, for example
                                // {"obj":{"error":"401"}}.
                                callbackErrorMessage(callback,
                                        String.valueOf(httpCode), JS_VERSION_1);
                            }
                        });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "Vibrate" vibrates for 1000 ms; any other "type" value is parsed as a URI and played. The
     * page gets an empty object afterwards even when playback failed, provided the view and
     * callback exist.
     */
    private void handleVibrator(Object data, final BridgeCallback callback) {

        if (mXWalkView == null) {
            return;
        }

        if (callback == null || data == null
                || TextUtils.isEmpty(data.toString())) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data.toString());
            if (jsonObject.has("type") && mWebInterface.getContext() != null) {

                if (TextUtils.equals("Vibrate", jsonObject.getString("type"))) {
                    if (mVibrator == null) {
                        mVibrator = (Vibrator) mWebInterface.getContext()
                                .getSystemService(Context.VIBRATOR_SERVICE);
                    }

                    if (mVibrator != null) {
                        mVibrator.vibrate(1000);
                    }

                } else {
                    // "type" holds the address of the sound to play
                    String mp3 = jsonObject.getString("type");
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    // The player releases itself when playback finishes, so no reference is kept.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    try {
                        mediaPlayer.setDataSource(mWebInterface.getContext(), Uri.parse(mp3));
                        // prepare is synchronous, so a slow source blocks this call; on failure
                        // the player is released before the IOException is rethrown to the outer
                        // catch.
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        mediaPlayer.release();
                        throw e;
                    }
                    mediaPlayer.start();
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        callback.callback(new JSONObject());
    }

    /**
     * Asks the page for two values, the computed body background and a data-app-color attribute,
     * and prefers the attribute. The shared array carries the first answer into the second
     * callback. The result is normalized to "#RRGGBB" or "#AARRGGBB" for the listener.
     */
    private void handleBodyUpdate(Object data, final BridgeCallback callback) {
        if (callback == null || data == null
                || TextUtils.isEmpty(data.toString())) {
            return;
        }

        final String[] rgbColor = new String[1];
        if (mXWalkView != null) {
            mXWalkView.evaluateJavascript("document.body.ownerDocument.defaultView.getComputedStyle(document.body).backgroundColor",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            //RGB颜色值
                            LogUtil.d(TAG, "Background RGB Color from JS is:" + s);
                            rgbColor[0] = s;
                        }
                    });
            mXWalkView.evaluateJavascript("document.body.getAttribute('data-app-color')",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            //HEX颜色值
                            LogUtil.d(TAG, "Background HEX Color from JS is:" + s);
                            // the engine answers in order, so the RGB colour is here too
                            String resultColor = "";

                            String backgroundColor;
                            // evaluateJavascript returns JSON text, so a missing attribute comes
                            // back as "null" and a string comes back quoted.
                            if (!TextUtils.isEmpty(s) && !"null".equals(s)) {
                                backgroundColor = s;
                            } else {
                                backgroundColor = rgbColor[0];
                            }
                            LogUtil.d(TAG, "BackgroundColor is:" + backgroundColor);
                            if (!TextUtils.isEmpty(backgroundColor)) {
                                // Strips the JSON quotes, so "\"rgb(255, 0, 0)\"" becomes rgb(255,
                                // 0, 0).
                                backgroundColor = backgroundColor.replace("\"", "").trim();
                                if (backgroundColor.startsWith("rgba(")
                                        && backgroundColor.endsWith(")")) {
                                    String rgbaColor = backgroundColor.replace("rgba(", "").replace(")", "").trim();
                                    String[] rgbas = rgbaColor.split(",");
                                    if (rgbas.length == 4) {
                                        try {
                                            int red = Integer.parseInt(rgbas[0].trim());
                                            int green = Integer.parseInt(rgbas[1].trim());
                                            int blue = Integer.parseInt(rgbas[2].trim());
                                            // alpha comes last, as a fraction of 1
                                            int alpha = Math.round(Float.parseFloat(rgbas[3].trim()) * 0xFF);
                                            if ((0 <= alpha && alpha <= 0xFF)
                                                    && (0 <= red && red <= 0xFF)
                                                    && (0 <= green && green <= 0xFF)
                                                    && (0 <= blue && blue <= 0xFF)) {
                                                // Example: "rgba(0, 0, 0, 0.5)" gives alpha
                                                // round(127.5) = 128 = 0x80, so the result is
                                                // "#80000000", alpha first.
                                                resultColor = "#"
                                                        + String.format("%02x", alpha)
                                                        + String.format("%02x", red)
                                                        + String.format("%02x", green)
                                                        + String.format("%02x", blue);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (backgroundColor.startsWith("rgb(")
                                        && backgroundColor.endsWith(")")) {
                                    String rgbColor2 = backgroundColor.replace("rgb(", "").replace(")", "").trim();
                                    String[] rgbs = rgbColor2.split(",");
                                    if (rgbs.length == 3) {
                                        try {
                                            int red = Integer.parseInt(rgbs[0].trim());
                                            int green = Integer.parseInt(rgbs[1].trim());
                                            int blue = Integer.parseInt(rgbs[2].trim());
                                            if ((0 <= red && red <= 0xFF)
                                                    && (0 <= green && green <= 0xFF)
                                                    && (0 <= blue && blue <= 0xFF)) {
                                                // Example: "rgb(255, 0, 0)" gives "#ff0000" in
                                                // lowercase hex.
                                                resultColor = "#"
                                                        + String.format("%02x", red)
                                                        + String.format("%02x", green)
                                                        + String.format("%02x", blue);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                } else if (backgroundColor.startsWith("#")) {
                                    // A hex colour is passed on unchanged only at length 7 or 9,
                                    // so a short form like "#fff" is dropped.
                                    if (backgroundColor.length() == 7
                                            || backgroundColor.length() == 9) {
                                        resultColor = backgroundColor;
                                    }
                                }

                                if (!TextUtils.isEmpty(resultColor) && mHekrWebActionListener != null) {
                                    LogUtil.d(TAG, "Parsed background color from Js is:" + resultColor);
                                    mHekrWebActionListener.onGetBackgroundColor(resultColor);
                                }
                            }
                            // The page always gets an empty object once the attribute value
                            // arrives, whether or not a colour was parsed; with no view, nothing
                            // is evaluated and there is no reply.
                            callback.callback(new JSONObject());
                        }
                    });
        }

    }

    private void setBackgroundColor(String rgba) {
        // Only the "#" prefix and the length are checked; the characters after "#" are passed on
        // unchecked.
        if (!TextUtils.isEmpty(rgba) && (rgba.startsWith("#"))
                && (rgba.length() == 7 || rgba.length() == 9)) {
            if (mHekrWebActionListener != null) {
                LogUtil.d(TAG, "Background color from Js2 is:" + rgba);
                mHekrWebActionListener.onGetBackgroundColor(rgba);
            }
        } else {
            LogUtil.d(TAG, "Wrong background color format: " + rgba);
        }

    }

    private void handleOpenUrl1(Object data, BridgeCallback callback) {
        try {
            // Always opens through the system, and the callback is never answered.
            JSONObject jsonObject = new JSONObject(data.toString());
            if (jsonObject.has("url")) {
                String url = jsonObject.getString("url");
                openUrlBySystem(url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleOpenUrl2(String url, boolean system) {
        if (system) {
            openUrlBySystem(url);
        } else {
            // A non-system open only logs; nothing opens.
            LogUtil.d(TAG, "Opening url in app is not implemented");
        }
    }

    /**
     * Any failure, such as ActivityNotFoundException when no app handles the URI, is caught and
     * logged, so the page never learns the open failed.
     */
    private void openUrlBySystem(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mWebInterface.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decision order: caching off loads from the network; an existing digest directory loads with
     * cached files served by interception; a missing or non-".zip" URL loads directly; otherwise
     * the zip downloads and the page loads on success or failure alike.
     */
    private void shouldDownloadH5(String url, String md5) {
        if (!mUseCache) {
            loadPage();
            return;
        }

        File resourceDir = getResourceDirectory(md5);
        if (resourceDir.exists() && resourceDir.isDirectory()) {
            LogUtil.d(TAG, "Resource direcotory already exists: " + resourceDir);
            loadPage();
        } else {
            if (TextUtils.isEmpty(url) || !url.endsWith(".zip")) {
                loadPage();
            } else {
                LogUtil.d(TAG, "Start downloading H5 zip: " + url);
                try {
                    // The decoded URL is also the key shouldInterceptLoadRequest passes to
                    // isDownloading, so both refer to the same download.
                    String decodedUrl = URLDecoder.decode(url, "utf-8");
                    // Uses the SDK's context rather than the page's; if reset runs before the
                    // download ends, loadPage returns early because the bean is null.
                    DownLoadH5 downLoadH5 = new DownLoadH5(HekrSDK.getContext());
                    downLoadH5.setDownloadCallback(new DownLoadH5.DownloadCallback() {
                        @Override
                        public void success() {
                            LogUtil.e(TAG, "Download H5 file success!");
                            loadPage();
                        }

                        @Override
                        public void fail() {
                            LogUtil.e(TAG, "Download H5 file fail!");
                            loadPage();
                        }
                    });
                    downLoadH5.startDownLoadH5(decodedUrl, md5);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same base directory that HekrResourceClient resolves files against, so a downloaded bundle
     * is found by later lookups.
     */
    private File getResourceDirectory(String md5) {
        File resourceDir = new File(FileUtil.getHtmlSourceDirectory(mWebInterface.getContext()), md5);
        LogUtil.d(TAG, "ResourceDirectory: " + resourceDir);
        return resourceDir;
    }

    /**
     * Every cloud call and listener registration uses this host, so it must stay the same between
     * an add and its matching remove, which is why reset and reload call it before the bean
     * changes. An empty bean host falls back to the test or production default according to
     * Constants.isTestSite.
     */
    private String getHost() {
        if (mWebBean != null && !TextUtils.isEmpty(mWebBean.getHost())) {
            return mWebBean.getHost();
        } else {
            if (Constants.isTestSite()) {
                return CloudHostType.HOST_TEST_DEFAULT.toString();
            }
            return CloudHostType.HOST_DEFAULT.toString();
        }
    }

}
