// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook.share.model;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK (see com.facebook.CallbackManager): a link to share.
 */
public class ShareLinkContent {
    private Uri contentUrl;
    private ShareHashtag shareHashtag;
    private String quote;

    public Uri getContentUrl() {
        return contentUrl;
    }

    public ShareHashtag getShareHashtag() {
        return shareHashtag;
    }

    public String getQuote() {
        return quote;
    }

    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentUrl(Uri contentUrl) {
            content.contentUrl = contentUrl;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            content.shareHashtag = shareHashtag;
            return this;
        }

        public Builder setQuote(String quote) {
            content.quote = quote;
            return this;
        }

        /**
         * Unlike the SDK, build returns the builder's own object, so any later setter call changes
         * content already built.
         */
        public ShareLinkContent build() {
            return content;
        }
    }
}
