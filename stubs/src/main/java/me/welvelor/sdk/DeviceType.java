/* Stand-in for the device SDK's DeviceType (the SDK is the maker's and not served). */
package me.welvelor.sdk;

public enum DeviceType {
    DEVICE_COMMON, DEVICE_GATE, DEVICE_SUB
}
