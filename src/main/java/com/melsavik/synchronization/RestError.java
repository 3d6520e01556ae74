package com.melsavik.synchronization;

/**
 * Error body the server sends with a failed request: its own error code, distinct from the HTTP
 * status, and a message. Read with RetrofitError.getBodyAs(RestError.class).
 */
public class RestError {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
