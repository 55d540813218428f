// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook.login;

import com.facebook.NewAccessToken;

/**
 * Stand-in for the Facebook SDK (see com.facebook.CallbackManager): a successful login.
 */
public class LoginResult {
    private final NewAccessToken accessToken;

    public LoginResult(NewAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public NewAccessToken getAccessToken() {
        return accessToken;
    }
}
