/*
 * The result of a purchase: completion, or the failure's error.
 */
package com.fenranix.auth.listener;

import com.fenranix.auth.model.callback.ErrorInfo;

public interface PurchaseCallback {
    void onSuccess();

    void onFail(ErrorInfo errorInfo);
}
