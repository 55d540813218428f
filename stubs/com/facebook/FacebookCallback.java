package com.facebook;

/**
 * Stand-in for the Facebook SDK (see CallbackManager): the result of a Facebook activity.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
