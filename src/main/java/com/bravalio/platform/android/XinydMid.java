/*
 * Maps a platform method's name to the number sent as mid in every request.
 */
package com.bravalio.platform.android;

/**
 * The numbers of the platform's methods. Response codes put the mid in their high 16 bits.
 */
public class XinydMid {

    /**
     * An unknown name throws IllegalArgumentException, so a misspelled name fails before a request
     * is built. For example, tp_user_bind gives 7, and a bind's success code is 7 << 16 = 458752.
     */
    public static int mid(String name) {
        switch (name) {
            case "tp_user_login":
                return 5;
            case "get_user_tp_info":
                return 6;
            case "tp_user_bind":
                return 7;
            case "get_player_info_by_tp_user_id":
                return 8;
            case "update_third_token":
                return 9;
            case "record_share_data":
                return 10;
            default:
                throw new IllegalArgumentException("unknown platform method: " + name);
        }
    }
}
