/*
 * Generic wrapper exposing one typed data payload through a getter.
 */
package com.elrebex.base.api;

public class BaseAppUpdateResponse<T> {
    private T data;

    public T getData() {
        return data;
    }
}
