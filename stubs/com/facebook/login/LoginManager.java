// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's login (see com.facebook.CallbackManager). The login activity
 * returns the extras access_token, user_id and name; the token becomes the current one, and the
 * profile is left to the Graph "me" request.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 0xFB00;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, callback, new CallbackManager.ResultFactory<LoginResult>() {
            @Override
            public LoginResult create(Bundle extras) {
                // The real SDK also fetches the current Profile after login; here the profile is
                // left unset, and the token's account goes into GraphRequest's table instead.
                AccessToken token = new AccessToken(extras.getString("access_token"), extras.getString("user_id"));
                GraphRequest.signIn(token.getToken(), token.getUserId(), extras.getString("name"));
                AccessToken.setCurrentAccessToken(token);
                return new LoginResult(token);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
