/*
 * The platform's view of a user: its uid, session, type, last login time and third-party accounts
 * by slot. Constant.CURRENT_USER holds the logged-in one, requests read its id and session, and
 * UserDBManager stores it.
 */
package com.bravalio.platform.android.model;

import android.util.SparseArray;

import com.bravalio.platform.android.utility.XinydDebug;

/**
 * A platform user: its id, login session and third-party accounts by slot (1 is Facebook).
 */
public class XinydUser {
    /**
     * The defaults are an empty id and an empty session, so requests made before any login send
     * empty strings rather than null.
     */
    private String userId = "";
    private XinydSession session = new XinydSession();
    private long lastLoginTime;
    private int userType;
    /**
     * Keyed by slot number, holding one account per slot.
     */
    private SparseArray<XinydTpUser> tpUsers = new SparseArray<XinydTpUser>();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public XinydSession getSession() {
        return session;
    }

    public void setSession(XinydSession session) {
        this.session = session;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    /**
     * A second account in the same slot replaces the first. The bind test relies on this: after
     * binding fb-2, getFacebookUserId returns fb-2.
     */
    public void addTpUser(int slot, String tpUserId, String tpData) {
        tpUsers.put(slot, new XinydTpUser(tpUserId, tpData));
    }

    public XinydTpUser getTpUser(int slot) {
        return tpUsers.get(slot);
    }

    /**
     * Returns the user's own array, not a copy, so changes made through it change the user.
     */
    public SparseArray<XinydTpUser> getTpUsers() {
        return tpUsers;
    }

    /**
     * Returns null when no account is in slot 1.
     */
    public String getFacebookUserId() {
        XinydTpUser facebook = getTpUser(1);
        return facebook == null ? null : facebook.getTpUserId();
    }

    public void show() {
        // Logs at level 1, which XinydDebug writes as debug.
        XinydDebug.log("XinydUser", "uid: " + userId + ", type: " + userType + ", last login: " + lastLoginTime
                + ", session: " + session + ", tp accounts: " + tpUsers, 1);
    }
}
