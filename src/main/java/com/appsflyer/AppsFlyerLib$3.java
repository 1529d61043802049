/*
 * Implements t.d for one pending lookup, holding the caller's AppsFlyerLib, attribution map and a
 * weak context. On success it merges the returned pairs into that map, reports the merged map
 * through sendDeeplinkAttribution and then passes it to AppsFlyerLib.access$6600. On failure, and
 * only when a static attributionListener is set, it reports the unmerged map the same way and then
 * hands the error text to onAttributionFailure.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements t.d
{
    private AppsFlyerLib appsFlyerLib;
    /**
     * The caller's own map object, not a copy, so entries written in onSuccess are visible to
     * whoever else holds it.
     */
    private Map attributionData;
    /**
     * Held weakly so that keeping this callback does not by itself keep the context from being
     * collected.
     */
    private WeakReference contextRef;

    AppsFlyerLib$3(final AppsFlyerLib appsFlyerLib, final Map attributionData, final WeakReference contextRef) {
        this.appsFlyerLib = appsFlyerLib;
        this.attributionData = attributionData;
        this.contextRef = contextRef;
    }

    @Override
    public final void onSuccess(final Map<String, String> map) {
        // Returned values overwrite existing keys of the same name; with an empty map, the
        // attribution data is reported unchanged.
        for (final String s : map.keySet()) {
            this.attributionData.put(s, map.get(s));
        }
        this.sendDeeplinkAttribution(this.attributionData);
        AppsFlyerLib.access$6600(this.attributionData);
    }

    @Override
    public final void onFailure(final String s) {
        // Without a listener a failure does nothing at all, not even the deeplink report.
        if (AppsFlyerLib.attributionListener != null) {
            this.sendDeeplinkAttribution(this.attributionData);
            AppsFlyerLib.attributionListener.onAttributionFailure(s);
        }
    }

    private void sendDeeplinkAttribution(final Map<String, String> map) {
        // If the context has been collected, the deeplink attribution is skipped.
        // The reference is read once, so the context cannot be collected between check and use.
        final Context context = (Context) this.contextRef.get();
        if (context != null) {
            AppsFlyerLib.access$7900(context, "deeplinkAttribution", new JSONObject((Map)map).toString());
        }
    }
}
