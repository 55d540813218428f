// Stand-in for the platform server, the maker's, which can't be had here (see README.md).
package com.bravalio.platform.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the platform server, which is the maker's and can't be had here. It serves the
 * SDK's form posts (a mid and its params) on loopback and answers JSON from what earlier requests
 * stored, in memory: accounts and their third-party bindings, tokens, push ids, notice receipts
 * and share records. Started in-process, or from the command line with a port.
 */
public class PlatformServer {
    /** Push registration ids by client id. */
    public final Map<String, String> pushIds = new HashMap<String, String>();
    /** The notice ids whose receipt was reported. */
    public final List<String> receipts = new ArrayList<String>();
    /** The params of each share record. */
    public final List<Map<String, String>> shares = new ArrayList<Map<String, String>>();
    /** The uid bound to each third-party account, by tp_code:tp_user_id. */
    public final Map<String, String> uidByTpUser = new HashMap<String, String>();
    /** The token kept for each third-party account, by tp_code:tp_user_id. */
    public final Map<String, String> tokens = new HashMap<String, String>();
    private final Set<String> uids = new HashSet<String>();
    private final HttpServer server;

    public PlatformServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = parseForm(exchange.getRequestBody());
                String answer;
                try {
                    answer = answer(Integer.parseInt(params.get("mid")), params).toString();
                } catch (Exception e) {
                    answer = "{\"error_code\":1,\"error_msg\":" + JSONObject.quote("bad request: " + e) + "}";
                }
                System.out.println("platform stand-in: " + params + " -> " + answer);
                byte[] body = answer.getBytes("utf-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject answer(int mid, Map<String, String> params) throws JSONException {
        String tpUser = params.get("tp_code") + ":" + params.get("tp_user_id");
        String uid = params.get("uid");
        String boundUid = uidByTpUser.get(tpUser);
        switch (mid) {
            case 5: // tp_user_login
                boolean isReg = boundUid == null;
                if (isReg) {
                    boundUid = String.valueOf(10000 + uids.size() + 1);
                    uids.add(boundUid);
                    uidByTpUser.put(tpUser, boundUid);
                }
                tokens.put(tpUser, params.get("access_token"));
                return ok().put("uid", boundUid).put("is_reg", isReg ? 1 : 0);
            case 6: // get_user_tp_info
                return uids.contains(uid) ? ok().put("uid", uid) : error(2, "user not exists");
            case 7: // tp_user_bind
                if (!uids.contains(uid)) {
                    return error(2, "user not exists");
                }
                if (boundUid != null && !boundUid.equals(uid)) {
                    return error(3, "account bound to another user");
                }
                uidByTpUser.put(tpUser, uid);
                tokens.put(tpUser, params.get("access_token"));
                return ok();
            case 8: // get_player_info_by_tp_user_id
                if (boundUid == null) {
                    return error(4, "account not bound");
                }
                JSONObject playerInfo = new JSONObject().put("uid", boundUid).putOpt("server_id", params.get("server_id"));
                return ok().put("player_info", playerInfo.toString());
            case 9: // update_third_token
                if (boundUid == null || !boundUid.equals(uid)) {
                    return error(4, "account not bound to this user");
                }
                tokens.put(tpUser, params.get("access_token"));
                return ok();
            case 10: // record_share_data
                shares.add(params);
                return ok();
            case 65290: // push registration
                pushIds.put(params.get("client_id"), params.get("reg_id"));
                return ok();
            case 65325: // notice receipt
                receipts.add(params.get("notice_id"));
                return ok();
            default:
                return error(1, "unknown mid " + mid);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error_code", 0);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_msg", message);
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : body.toString("utf-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "utf-8"), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        PlatformServer server = new PlatformServer(Integer.parseInt(args[0]));
        System.out.println("platform stand-in serving " + server.getURL());
    }
}
