// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook;

/**
 * Stand-in for the Facebook SDK (see CallbackManager): the error a Facebook activity returned.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
