/*
 * Builds the address a device's web page is opened with: the bean's H5 URL followed by a query
 * string of device identifiers, the current language tag, any extra non-empty parameters, the app
 * id and optional notify and virtual-run flags. A single static method does the whole job and
 * keeps no state; a null bean gives an empty string, and language and app id are read from the SDK
 * context on each call.
 */
package me.welvelor.hekrweb.utils;

import android.text.TextUtils;

import java.util.Map;

import me.welvelor.sdk.DeviceType;
import me.welvelor.sdk.HekrSDK;
import me.welvelor.sdk.entity.HekrWebBean;
import me.welvelor.sdk.utils.AppIdUtil;
import me.welvelor.sdk.utils.HekrLanguageUtil;

public class HekrWebBeanUtil {

    /**
     * Sub-devices add subDevTid after devTid, while gateways and every other type share one
     * layout. For example, a gateway bean with params {a=1, b=""} and no flags yields
     * url?devTid=..&ctrlKey=..&ppk=..&lang=tag&a=1&appId=idweb, with "web" joined straight onto
     * the app id.
     */
    public static String convertToUrl(HekrWebBean webMessage, String notifyData, boolean isRunVirtualDev){
        if (webMessage == null) return "";
        String language = HekrLanguageUtil.getLanguageTag(HekrSDK.getContext());
        String appId = AppIdUtil.getAppId(HekrSDK.getContext());
        String url = "";
        StringBuilder params = new StringBuilder();
        Map<String, String> map = webMessage.getParams();
        // Each kept pair starts with "&", so the block can sit directly after the lang value;
        // pairs with an empty key or an empty value are dropped, and an empty or null map adds
        // nothing.
        if (map != null && map.size() > 0) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                    params.append("&")
                            .append(entry.getKey())
                            .append("=")
                            .append(entry.getValue());
                }
            }
        }
        if (webMessage.getType() == DeviceType.DEVICE_SUB) {

            url = TextUtils.concat(webMessage.getH5Url(),
                    "?devTid=",
                    webMessage.getDevTid(),
                    "&subDevTid=",
                    webMessage.getSubDevTid(),
                    "&ctrlKey=",
                    webMessage.getCtrlKey(),
                    "&ppk=",
                    webMessage.getPpk(),
                    "&lang=",
                    language,
                    params.toString(),
                    "&appId=",
                    appId,
                    "web").toString();

        } else if (webMessage.getType() == DeviceType.DEVICE_GATE) {

            url = TextUtils.concat(webMessage.getH5Url(),
                    "?devTid=",
                    webMessage.getDevTid(),
                    "&ctrlKey=",
                    webMessage.getCtrlKey(),
                    "&ppk=",
                    webMessage.getPpk(),
                    "&lang=",
                    language,
                    params.toString(),
                    "&appId=",
                    appId,
                    "web").toString();
        } else {

            url = TextUtils.concat(webMessage.getH5Url(),
                    "?devTid=",
                    webMessage.getDevTid(),
                    "&ctrlKey=",
                    webMessage.getCtrlKey(),
                    "&ppk=",
                    webMessage.getPpk(),
                    "&lang=",
                    language,
                    params.toString(),
                    "&appId=",
                    appId,
                    "web").toString();

        }

        // Notify data is appended only when non-empty, and runVirtual=1 only when the flag is set,
        // always after the appId/web part.
        if (!TextUtils.isEmpty(notifyData)) {
            url = TextUtils.concat(url, "&notifydata=", notifyData).toString();
        }

        if (isRunVirtualDev) {
            url = TextUtils.concat(url, "&runVirtual=", "1").toString();
        }

        return url;
    }
}
