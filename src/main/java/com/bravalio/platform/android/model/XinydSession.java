/*
 * A session key plus the way the user logged in. The key defaults to empty, and only the key is
 * sent with requests.
 */
package com.bravalio.platform.android.model;

/**
 * The login session kept on a user. Requests that ask for it send its key to the platform.
 */
public class XinydSession {
    private String sessionKey = "";
    /**
     * loginType is only shown by toString.
     */
    private int loginType;

    public XinydSession() {
    }

    public XinydSession(String sessionKey, int loginType) {
        this.sessionKey = sessionKey;
        this.loginType = loginType;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void clearSession() {
        // The key is cleared to the empty string rather than null because makeRequest URL-encodes
        // it, and URLEncoder.encode throws on null.
        sessionKey = "";
    }

    @Override
    public String toString() {
        return sessionKey + " (login type " + loginType + ")";
    }
}
