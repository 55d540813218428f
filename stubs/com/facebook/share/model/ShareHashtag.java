// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK (see com.facebook.CallbackManager): a share's hashtag.
 */
public class ShareHashtag {
    private String hashtag;

    public String getHashtag() {
        return hashtag;
    }

    public static class Builder {
        private final ShareHashtag shareHashtag = new ShareHashtag();

        public Builder setHashtag(String hashtag) {
            shareHashtag.hashtag = hashtag;
            return this;
        }

        public ShareHashtag build() {
            // Unlike the SDK, returns the builder's object itself, not a copy.
            return shareHashtag;
        }
    }
}
