// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook;

/**
 * Stand-in for the Facebook SDK (see CallbackManager): the token a login returned, and the
 * current one.
 */
public class AccessToken {
    private static AccessToken currentAccessToken;
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only sets the field here; the real SDK also caches the token and notifies token trackers.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public static void refreshCurrentAccessTokenAsync() {
        // The stand-in's tokens neither expire nor change permissions: nothing to refresh.
    }
}
