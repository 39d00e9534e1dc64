/* Stand-in for the device SDK's CloudDomainType (the SDK is the maker's and not served). */
package me.welvelor.sdk;

public enum CloudDomainType {
    DOMAIN_DEFAULT("example.com");

    private final String mDomain;

    CloudDomainType(String domain) {
        mDomain = domain;
    }

    @Override
    public String toString() {
        return mDomain;
    }
}
