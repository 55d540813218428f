// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook;

/**
 * Stand-in for the Facebook SDK (see CallbackManager): the result of a Facebook activity.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
