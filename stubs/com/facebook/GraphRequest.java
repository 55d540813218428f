// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;


import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's Graph API (see CallbackManager). A "me" request
 * answers, on the main thread, the id and name of the account that signed in with the token. A
 * token it never issued is refused, and a refused request answers no object.
 */
public class GraphRequest {
    private static final Map<String, String[]> ACCOUNTS = new HashMap<String, String[]>();
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    /** Called by the login, on the main thread: the account that the token was issued to. */
    public static void signIn(String token, String id, String name) {
        ACCOUNTS.put(token, new String[]{id, name});
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        // The stand-in knows only the id and the name, and answers both.
    }

    /**
     * Answers from the in-memory table, not the Graph API; an unknown token gives a null object,
     * whereas the real SDK puts an error in the response.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                String[] account = accessToken == null ? null : ACCOUNTS.get(accessToken.getToken());
                if (account != null) {
                    me = new JSONObject();
                    try {
                        me.putOpt("id", account[0]);
                        me.putOpt("name", account[1]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
