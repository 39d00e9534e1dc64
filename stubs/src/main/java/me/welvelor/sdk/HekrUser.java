/* Stand-in for the device SDK's signed-in user (the sign-in service is not here): the host sets the
 * user that the app signed in; a login always refuses. */
package me.welvelor.sdk;

import me.welvelor.sdk.http.HekrRawCallback;

public class HekrUser {
    private String mUserId;
    private String mToken;

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    /** host: the user that the app signed in. */
    public void setUser(String userId, String token) {
        mUserId = userId;
        mToken = token;
    }

    public void login(String userName, String password, HekrRawCallback callback) {
        callback.onError(401, "No sign-in service".getBytes());
    }

    public void logout(HekrRawCallback callback) {
        setUser(null, null);
        if (callback != null) {
            callback.onSuccess(200, new byte[0]);
        }
    }
}
