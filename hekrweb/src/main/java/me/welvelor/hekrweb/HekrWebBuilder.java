/*
 * Fluent builder: each setter stores one value and returns this. build checks the required ones
 * and hands everything to a new HekrWebClient. The web interface and the bean are required, as is
 * a container or a view. The listener and extras are given to the client before init runs, so they
 * are in place during init. When both a container and a view are set, only the container is used.
 */
package me.welvelor.hekrweb;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import me.welvelor.sdk.IHekrWebBuilder;
import me.welvelor.sdk.IHekrWebClient;
import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.inter.HekrWebActionListener;
import me.welvelor.sdk.web.HekrWebInterface;

class HekrWebBuilder implements IHekrWebBuilder {

    private HekrWebInterface mWebInterface;
    private ViewGroup mContainer;
    private View mView;
    private HekrWebBean mHekrWebBean;
    private String mPushJsonMessage;
    /**
     * Cache starts enabled; a Boolean field, so setCache(null) passes null through to the client.
     */
    private Boolean mEnable = true;
    private HekrWebActionListener mHekrWebActionListener;
    private Map<String, Object> mExtras;

    @Override
    public IHekrWebBuilder setWebInterface(HekrWebInterface webInterface) {
        mWebInterface = webInterface;
        return this;
    }

    @Override
    public IHekrWebBuilder setViewGroup(ViewGroup container) {
        mContainer = container;
        return this;
    }

    @Override
    public IHekrWebBuilder setWebView(View view) {
        mView = view;
        return this;
    }

    @Override
    public IHekrWebBuilder setHekrWebBean(HekrWebBean hekrWebBean) {
        mHekrWebBean = hekrWebBean;
        return this;
    }

    @Override
    public IHekrWebBuilder setPushJsonMessage(String pushJsonMessage) {
        mPushJsonMessage = pushJsonMessage;
        return this;
    }

    @Override
    public IHekrWebBuilder setCache(Boolean enable) {
        mEnable = enable;
        return this;
    }

    @Override
    public IHekrWebBuilder setHekrWebActionListener(HekrWebActionListener hekrWebActionListener) {
        mHekrWebActionListener = hekrWebActionListener;
        return this;
    }

    @Override
    public IHekrWebBuilder putExtraMessages(Map<String, Object> extras) {
        mExtras = extras;
        return this;
    }

    @Override
    public IHekrWebClient build() {
        HekrWebClient hekrWebClient = new HekrWebClient();
        if (mWebInterface == null) {
            throw new NullPointerException("HekrWebInterface can not be null");
        }
        if (mContainer == null && mView == null) {
            throw new NullPointerException("Container or View can not be null");
        }
        if (mHekrWebBean == null) {
            throw new NullPointerException("HekrWebBean can not be null");
        }
        if (mHekrWebActionListener != null) {
            hekrWebClient.setWebActionListener(mHekrWebActionListener);
        }
        if (mExtras != null) {
            hekrWebClient.putExtraMessages(mExtras);
        }
        // build
        if (mContainer != null) {
            hekrWebClient.init(mWebInterface, mContainer, mHekrWebBean, mPushJsonMessage, mEnable);
        } else if (mView != null) {
            hekrWebClient.initWithWeb(mWebInterface, mView, mHekrWebBean, mPushJsonMessage, mEnable);
        }
        return hekrWebClient;
    }
}
