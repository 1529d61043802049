/*
 * The raw server outcome: parsed result, or error code and message.
 */
package com.fenranix.auth.listener;

public interface HttpCallBack {
    void onSuccess(Object data);

    void onFail(String errorCode, String message);
}
