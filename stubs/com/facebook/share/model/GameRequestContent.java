// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK (see com.facebook.CallbackManager): a game request to send.
 */
public class GameRequestContent {
    private String message;
    private String to;

    public String getMessage() {
        return message;
    }

    public String getTo() {
        return to;
    }

    public static class Builder {
        private final GameRequestContent content = new GameRequestContent();

        public Builder setMessage(String message) {
            content.message = message;
            return this;
        }

        public Builder setTo(String to) {
            content.to = to;
            return this;
        }

        /**
         * Unlike the SDK, returns the builder's own object, so later setters change it.
         */
        public GameRequestContent build() {
            return content;
        }
    }
}
