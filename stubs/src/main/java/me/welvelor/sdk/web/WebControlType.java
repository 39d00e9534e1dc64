/* Stand-in for the device SDK's WebControlType (the SDK is the maker's and not served): how a
 * page's commands reach its device. */
package me.welvelor.sdk.web;

public enum WebControlType {
    TYPE_CLOUD,
    TYPE_LAN,
    TYPE_CLOUD_OTHERWISE_LAN,
    TYPE_LAN_OTHERWISE_CLOUD,
    TYPE_LAN_IF_ONLINE_OTHERWISE_CLOUD
}
