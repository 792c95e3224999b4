/*
 * Adds the typed payload to a reply; the payload is null in failures built on the client.
 */
package com.pribevel.wechatrestore.http.response;

public class DataResponse<T> extends BaseResponse {
    private T data;

    public T getData() {
        return data;
    }
}
