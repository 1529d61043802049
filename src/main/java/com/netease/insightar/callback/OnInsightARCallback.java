package com.netease.insightar.callback;

import com.netease.insightar.ar.InsightARAnchorData;
import com.netease.insightar.ar.InsightARResult;

/**
 * What the AR session reports to its listeners.
 */
public interface OnInsightARCallback {
    /** The latest tracking result; the same object is filled again on the next update. */
    void onTracking(InsightARResult result);

    void onARError(int errorCode, String errorMessage);

    void onAnchorAdded(InsightARAnchorData anchorData);

    void onAnchorUpdated(InsightARAnchorData anchorData);

    void onAnchorRemoved(InsightARAnchorData anchorData);
}
