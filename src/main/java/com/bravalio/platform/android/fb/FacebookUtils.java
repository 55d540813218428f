/*
 * Facebook helpers used outside the login callback. getFbTokenFromServer asks the user to sign in
 * again for a fresh token. updateFbToken sends a token to the platform on its own thread. Both
 * read the settings and the current user from Constant.
 */
package com.bravalio.platform.android.fb;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FacebookUtils {

    /**
     * Opens the Facebook login for a token. Its result reaches NewFBFunction's login callback,
     * which sets Constant.fbAccessToken or Constant.isUpdateFbTokenFailed.
     */
    public static void getFbTokenFromServer() {
        // The flag is cleared before the sign-in opens, so a failure left over from an earlier
        // attempt is not read as this attempt's result.
        Constant.isUpdateFbTokenFailed = false;
        // The sign-in is posted to the main thread, so this method may be called from a background
        // thread. Constant.activity must already be set.
        Constant.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().logInWithReadPermissions(Constant.activity,
                        Arrays.asList("public_profile", "user_friends", "email"));
            }
        });
    }

    /**
     * Sends a new token of the current user's Facebook account to the platform.
     */
    public static void updateFbToken(final AccessToken token) {
        new Thread() {
            @Override
            public void run() {
                // Constant.CURRENT_USER is read when this thread runs, not when updateFbToken is
                // called. The token must not be null.
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", Constant.CURRENT_USER.getUserId());
                params.put("tp_user_id", token.getUserId());
                params.put("tp_app_id", Constant.fbAppID);
                params.put("tp_code", "fb");
                params.put("access_token", token.getToken());
                try {
                    // The platform's answer is only logged. The caller gets no result, and a
                    // failure only prints its stack trace.
                    XinydUtils.logE("update fb token res:" + XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("update_third_token")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
