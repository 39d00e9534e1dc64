/*
 * A factory for the IHekrWeb entry point: each call returns a fresh web client or builder, and
 * page caching is handed to a new PageDisk.
 */
package me.welvelor.hekrweb;

import android.content.Context;

import java.util.List;

import me.welvelor.sdk.IHekrWeb;
import me.welvelor.sdk.IHekrWebBuilder;
import me.welvelor.sdk.IHekrWebClient;
import me.welvelor.sdk.entity.HekrWebBean;

public class HekrWeb implements IHekrWeb {

    public IHekrWebClient createWebClient() {
        return new HekrWebClient();
    }

    public IHekrWebBuilder getWebBuilder() {
        return new HekrWebBuilder();
    }

    public void cachePageBackground(Context context, List<HekrWebBean> hekrWebBeans) {
        PageDisk pageDisk = new PageDisk(context);
        pageDisk.cache(hekrWebBeans);
    }

}
