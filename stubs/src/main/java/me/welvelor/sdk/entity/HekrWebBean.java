/* Stand-in for the device SDK's HekrWebBean (the SDK is the maker's and not served): what the app
 * knows of a device and its H5 page. */
package me.welvelor.sdk.entity;

import java.util.Map;

import me.welvelor.sdk.DeviceType;

public class HekrWebBean {
    private String h5Url;
    private String h5Zip;
    private String devTid;
    private String subDevTid;
    private String ctrlKey;
    private String ppk;
    private DeviceType type;
    private String deviceInfo;
    private String protocol;
    private String domain;
    private String host;
    private Map<String, String> params;
    private Map<String, Map<String, String>> extras;

    public String getH5Url() {
        return h5Url;
    }

    public void setH5Url(String h5Url) {
        this.h5Url = h5Url;
    }

    public String getH5Zip() {
        return h5Zip;
    }

    public void setH5Zip(String h5Zip) {
        this.h5Zip = h5Zip;
    }

    public String getDevTid() {
        return devTid;
    }

    public void setDevTid(String devTid) {
        this.devTid = devTid;
    }

    public String getSubDevTid() {
        return subDevTid;
    }

    public void setSubDevTid(String subDevTid) {
        this.subDevTid = subDevTid;
    }

    public String getCtrlKey() {
        return ctrlKey;
    }

    public void setCtrlKey(String ctrlKey) {
        this.ctrlKey = ctrlKey;
    }

    public String getPpk() {
        return ppk;
    }

    public void setPpk(String ppk) {
        this.ppk = ppk;
    }

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, Map<String, String>> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Map<String, String>> extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        return "HekrWebBean{h5Url='" + h5Url + "', h5Zip='" + h5Zip + "', devTid='" + devTid
                + "', subDevTid='" + subDevTid + "', ctrlKey='" + ctrlKey + "', ppk='" + ppk
                + "', type=" + type + ", domain='" + domain + "', host='" + host
                + "', params=" + params + "}";
    }
}
