/* Stand-in for the device SDK's Constants (the SDK is the maker's and not served): the site in
 * use, here always the production one, and its service addresses. */
package me.welvelor.sdk;

public class Constants {

    public static boolean isTestSite() {
        return false;
    }

    public static class UrlUtil {
        public static final String BASE_USER_URL = "https://user." + CloudDomainType.DOMAIN_DEFAULT + "/";
        public static final String BASE_UAA_URL = "https://uaa." + CloudDomainType.DOMAIN_DEFAULT + "/";
        public static final String BASE_CONSOLE_URL = "https://console." + CloudDomainType.DOMAIN_DEFAULT + "/";
    }
}
