/* Stand-in for the device SDK's CloudHostType (the SDK is the maker's and not served): the cloud
 * hosts a client connects to. */
package me.welvelor.sdk;

public enum CloudHostType {
    HOST_DEFAULT("cloud.example.com"),
    HOST_TEST_DEFAULT("test-cloud.example.com");

    private final String mHost;

    CloudHostType(String host) {
        mHost = host;
    }

    @Override
    public String toString() {
        return mHost;
    }
}
