/*
 * Listener types only; the invite and share flows report each outcome through one of their
 * methods.
 */
package com.bravalio.platform.android;

/**
 * The listeners the game hands to the Facebook invite and share flows.
 */
public class Xinyd {

    public interface OnFbInviteFriendsListener {
        void onSuccess();

        void onFailed(int code, String message);
    }

    public interface OnFbShareWithHashTagListener {
        void onSuccess();

        void onCancel();

        void onFailed();
    }
}
