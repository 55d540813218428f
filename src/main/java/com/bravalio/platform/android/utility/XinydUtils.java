/*
 * Helpers shared by the SDK's flows: posting form requests to the platform, deriving a login
 * session key, reading string resources by name, building a loading dialog and recording share
 * results. Requests read the session from Constant.CURRENT_USER and block on network I/O, so they
 * are made off the main thread; recordShareData starts its own thread for that.
 */
package com.bravalio.platform.android.utility;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.model.XinydSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class XinydUtils {
    private static final String TAG = "XinydSDK";

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }

    public static String getWords(String key) {
        Context context = Constant.activity;
        // Looks up a string resource by name in the activity's package. An unknown key gives id 0,
        // for which getString throws Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
    }

    /**
     * Sends the request with the current user's session.
     */
    public static String makeRequest(String url, Map<String, String> params, int mid) throws IOException {
        // Same as calling the four-argument form with withSession true.
        return makeRequest(url, params, mid, true);
    }

    /**
     * Posts the params and the mid to the platform and returns the answer's body. withSession
     * sends the current user's session key too; a lookup made for no user leaves it out.
     */
    public static String makeRequest(String url, Map<String, String> params, int mid, boolean withSession) throws IOException {
        // Example: mid 9, session key abc and params {uid=u1, tp_code=fb} give
        // mid=9&session=abc&uid=u1&tp_code=fb. The params follow the map's iteration order.
        StringBuilder body = new StringBuilder("mid=" + mid);
        if (withSession) {
            // The session key must not be null, since URLEncoder.encode throws on null.
            body.append("&session=").append(URLEncoder.encode(Constant.CURRENT_USER.getSession().getSessionKey(), "utf-8"));
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Params with null values are left out rather than sent as the text null.
            if (param.getValue() != null) {
                body.append('&').append(URLEncoder.encode(param.getKey(), "utf-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "utf-8"));
            }
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each fail with an IOException after 10 seconds.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        try {
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("utf-8"));
            out.close();

            // For an HTTP error status, getInputStream throws an IOException, so the caller gets
            // an exception rather than the error body.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                result.write(buffer, 0, n);
            }
            in.close();
            return result.toString("utf-8");
        } finally {
            // Runs on both success and failure, releasing the connection.
            connection.disconnect();
        }
    }

    /**
     * A session keyed by the login request: the same request gives the same key.
     */
    public static XinydSession getLoginSession(Map<String, String> params, int mid, int loginType) {
        // TreeMap sorts the params by key, so the string does not depend on the caller's map
        // order. For example, mid 5 with {b=2, a=1} gives 5?{a=1, b=2}.
        String request = mid + "?" + new TreeMap<String, String>(params);
        // nameUUIDFromBytes hashes the bytes with MD5 into a name-based UUID. Equal requests give
        // equal keys, and any changed param gives another key. The bytes use the platform's
        // default charset.
        return new XinydSession(UUID.nameUUIDFromBytes(request.getBytes()).toString(), loginType);
    }

    public static Dialog createLoadingDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // The dialog is not cancelable, so the back key does not close it and the caller must
        // dismiss it. It is returned without being shown.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Records a share's result on the platform. Called from the share callback on the main
     * thread, so the request runs on its own.
     */
    public static void recordShareData(final boolean success, final String playerId, final String type) {
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", Constant.CURRENT_USER.getUserId());
                params.put("game_id", Constant.gameID);
                params.put("player_id", playerId);
                params.put("type", type);
                params.put("tp_code", "fb");
                // A successful share sends 1; any other outcome sends 0.
                params.put("result", success ? "1" : "0");
                try {
                    logE("record share data: " + makeRequest(Constant.platformURL, params, XinydMid.mid("record_share_data")));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
