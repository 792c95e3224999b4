/*
 * Carries the server's code and message. Code 0 means success, and setError lets the client turn
 * any reply into a failure.
 */
package com.pribevel.wechatrestore.http.response;

public class BaseResponse {
    private int code;
    private String message;

    public boolean isOk() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
