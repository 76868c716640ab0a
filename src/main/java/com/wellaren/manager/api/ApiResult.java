/*
 * Returned by the session store's loaders; data is null when the answer had none.
 */
package com.wellaren.manager.api;

/**
 * One answer of the forum server: whether it succeeded, its data, and the server's message.
 */
public final class ApiResult<T> {
    public boolean success;
    public T data;
    public String message;
}
