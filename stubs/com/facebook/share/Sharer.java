// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook.share;

/**
 * Stand-in for the Facebook SDK (see com.facebook.CallbackManager): a share's result.
 */
public interface Sharer {

    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
