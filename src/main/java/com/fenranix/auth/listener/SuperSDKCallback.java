/*
 * Receives each SDK call's outcome: an Info or an ErrorInfo.
 */
package com.fenranix.auth.listener;

import com.fenranix.auth.model.callback.ErrorInfo;
import com.fenranix.auth.model.callback.Info;

public interface SuperSDKCallback {
    void onSuccess(Info info);

    void onFail(ErrorInfo errorInfo);
}
