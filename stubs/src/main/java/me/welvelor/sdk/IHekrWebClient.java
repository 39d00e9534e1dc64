/* Stand-in for the device SDK's IHekrWebClient (the SDK is the maker's and not served). */
package me.welvelor.sdk;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.inter.HekrWebActionListener;
import me.welvelor.sdk.web.HekrWebInterface;
import me.welvelor.sdk.web.WebControlType;

public interface IHekrWebClient {
    void initWithWeb(HekrWebInterface webInterface, View webView, HekrWebBean hekrWebBean);

    void initWithWeb(HekrWebInterface webInterface, View webView, HekrWebBean hekrWebBean,
                     String pushJsonMessage);

    void initWithWeb(HekrWebInterface webInterface, View webView, HekrWebBean hekrWebBean,
                     String pushJsonMessage, boolean useCache);

    void init(HekrWebInterface webInterface, ViewGroup contentView, HekrWebBean hekrWebBean);

    void init(HekrWebInterface webInterface, ViewGroup contentView, HekrWebBean hekrWebBean,
              String pushJsonMessage);

    void init(HekrWebInterface webInterface, ViewGroup contentView, HekrWebBean hekrWebBean,
              String pushJsonMessage, boolean useCache);

    void setWebActionListener(HekrWebActionListener hekrWebActionListener);

    void load();

    void reload(String pushJsonMessage);

    void reload(HekrWebBean hekrWebBean);

    void reload(HekrWebBean hekrWebBean, String pushJsonMessage);

    void putExtraMessages(Map<String, Object> messages);

    Map<String, Object> getExtraMessages();

    void useCache(boolean useCache);

    void setControlType(WebControlType controlType);

    HekrWebBean getHekrWebBean();

    boolean hasInitialized();

    void setRunVirtual(boolean virtual);

    boolean getRunVirtual();

    void notifyActivityResult(int requestCode, int resultCode, Intent data);

    void notifyFingerPrintResult(boolean success);

    void notifyBackPressed();

    void notifyPhoto(String key, String base64);

    void reset();

    void destroy();
}
