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
    private Boolean mEnable;
    private Map<String,Object> mExtras;
    private HekrWebActionListener mHekrWebActionListener;

    @Override
    public IHekrWebBuilder setWebInterface(HekrWebInterface webInterface) {
        this.mWebInterface = webInterface;
        return this;
    }

    @Override
    public IHekrWebBuilder setViewGroup(ViewGroup viewGroup) {
        this.mContainer = viewGroup;
        return this;
    }

    @Override
    public IHekrWebBuilder setWebView(View webView) {
        this.mView = webView;
        return this;
    }

    @Override
    public IHekrWebBuilder setHekrWebBean(HekrWebBean hekrWebBean) {
        this.mHekrWebBean = hekrWebBean;
        return this;
    }

    @Override
    public IHekrWebBuilder setPushJsonMessage(String json) {
        this.mPushJsonMessage = json;
        return this;
    }

    @Override
    public IHekrWebBuilder setCache(Boolean cache) {
        this.mEnable = cache;
        return this;
    }

    @Override
    public IHekrWebBuilder setHekrWebActionListener(HekrWebActionListener hekrWebActionListener) {
        this.mHekrWebActionListener = hekrWebActionListener;
        return this;
    }

    @Override
    public IHekrWebBuilder putExtraMessages(Map<String, Object> extras) {
        this.mExtras = extras;
        return this;
    }

    @Override
    public IHekrWebClient build() {
        HekrWebClient hekrWebClient = new HekrWebClient();
        if (mWebInterface == null)
            throw new NullPointerException("HekrWebInterface can not be null");
        if (mContainer == null && mView == null) {
            throw new NullPointerException("Container or View can not be null");
        }
        if (mHekrWebBean == null)
            throw new NullPointerException("HekrWebBean can not be null");
        if (mHekrWebActionListener != null) {
            hekrWebClient.setWebActionListener(mHekrWebActionListener);
        }
        if (mExtras != null) {
            hekrWebClient.putExtraMessages(mExtras);
        }
        if (mContainer != null) {
            hekrWebClient.init(mWebInterface, mContainer, mHekrWebBean, mPushJsonMessage, mEnable);
        } else if (mView != null) {
            hekrWebClient.init(mWebInterface, mView, mHekrWebBean, mPushJsonMessage, mEnable);
        }
        return hekrWebClient;
    }
}
