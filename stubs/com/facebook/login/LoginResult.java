// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for the Facebook SDK (see com.facebook.CallbackManager): a successful login.
 */
public class LoginResult {
    private final AccessToken accessToken;

    /**
     * The real LoginResult also carries granted and denied permissions.
     */
    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
