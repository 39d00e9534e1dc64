/* Stand-in for the device SDK's Hekr (the SDK is the maker's and not served): hands out the
 * signed-in user, the cloud client and LAN control, each a plain stand-in that the host drives. */
package me.welvelor.sdk;

public class Hekr {
    private static HekrUser sHekrUser;
    private static HekrClient sHekrClient;
    private static HekrLANControl sHekrLANControl;

    static void init() {
        sHekrUser = new HekrUser();
        sHekrClient = new HekrClient();
        sHekrLANControl = new HekrLANControl();
    }

    public static HekrUser getHekrUser() {
        return sHekrUser;
    }

    public static HekrClient getHekrClient() {
        return sHekrClient;
    }

    public static HekrLANControl getHekrLANControl() {
        return sHekrLANControl;
    }
}
