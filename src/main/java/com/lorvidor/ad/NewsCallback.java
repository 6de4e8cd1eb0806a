/*
 * Receives the outcome of a news fetch along with the paging row key.
 */
package com.lorvidor.ad;

public interface NewsCallback<T> {

    void onSuccess(T data);

    void onFailed(String message);

    void onError(String e);

    void setRowKey(String rowKey);
}
