// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook;

/**
 * Stand-in for the Facebook SDK's Graph API (see CallbackManager): a request's answer,
 * whose object the callback is handed beside it.
 */
public class GraphResponse {
}
