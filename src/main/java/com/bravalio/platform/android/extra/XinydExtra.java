/*
 * Static settings of the push module, plus a request helper that adds the client id.
 */
package com.bravalio.platform.android.extra;

import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.util.Map;

/**
 * The push module's settings, set by the game.
 */
public class XinydExtra {
    public static String senderID = "";
    public static String clientID = "";
    public static String platformURL = "";
    public static String gameID = "";
    public static String packageName = "";
    public static String resPackageName = "";
    public static String deviceID = "";

    /**
     * Puts client_id into the caller's own map, so the map must be modifiable and any client_id
     * already in it is replaced. The request then goes out with the current user's session key.
     */
    public static String makeRequest(String url, Map<String, String> params, int mid) throws IOException {
        params.put("client_id", clientID);
        return XinydUtils.makeRequest(url, params, mid);
    }
}
