/*
 * Pairs a third-party account id with its profile data. XinydUser keeps one per slot, and
 * UserDBManager writes each as a tp_accounts row.
 */
package com.bravalio.platform.android.model;

/**
 * A third-party account of a user: its id there and the profile data sent to the platform.
 */
public class XinydTpUser {
    private String tpUserId;
    private String tpData;

    public XinydTpUser(String tpUserId, String tpData) {
        this.tpUserId = tpUserId;
        this.tpData = tpData;
    }

    public String getTpUserId() {
        return tpUserId;
    }

    public String getTpData() {
        return tpData;
    }

    @Override
    public String toString() {
        return tpUserId + " " + tpData;
    }
}
