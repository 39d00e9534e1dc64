/* Stand-in for the device SDK's NetType (the SDK is the maker's and not served). */
package me.welvelor.sdk.monitor;

public enum NetType {
    WIFI, MOBILE, NONE
}
