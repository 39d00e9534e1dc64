/* Stand-in for the device SDK's IHekrWeb (the SDK is the maker's and not served): how the SDK
 * reaches its web-page module. */
package me.welvelor.sdk;

import android.content.Context;

import java.util.List;

import me.welvelor.sdk.entity.HekrWebBean;

public interface IHekrWeb {
    IHekrWebClient createWebClient();

    IHekrWebBuilder getWebBuilder();

    void cachePageBackground(Context context, List<HekrWebBean> hekrWebBeans);
}
