/* Stand-in for the device SDK's IHekrWebBuilder (the SDK is the maker's and not served). */
package me.welvelor.sdk;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.inter.HekrWebActionListener;
import me.welvelor.sdk.web.HekrWebInterface;

public interface IHekrWebBuilder {
    IHekrWebBuilder setWebInterface(HekrWebInterface webInterface);

    IHekrWebBuilder setViewGroup(ViewGroup container);

    IHekrWebBuilder setWebView(View view);

    IHekrWebBuilder setHekrWebBean(HekrWebBean hekrWebBean);

    IHekrWebBuilder setPushJsonMessage(String pushJsonMessage);

    IHekrWebBuilder setCache(Boolean enable);

    IHekrWebBuilder setHekrWebActionListener(HekrWebActionListener hekrWebActionListener);

    IHekrWebBuilder putExtraMessages(Map<String, Object> extras);

    IHekrWebClient build();
}
