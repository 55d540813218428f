/*
 * Holds one flow's result. The fields are set only by the constructor and read through getters.
 */
package com.bravalio.platform.android;

/**
 * What a flow answers the game: a code, a message and optional data.
 */
public class XinydResponse {
    private int code;
    private String message;
    private String data;

    public XinydResponse(int code, String message, String data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        // A null message or null data prints as null.
        return "code: " + code + ", message: " + message + ", data: " + data;
    }
}
