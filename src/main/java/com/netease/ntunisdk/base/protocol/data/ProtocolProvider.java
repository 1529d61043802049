/*
 * loadProtocol fills one ProtocolData from a JSON asset with "version" and "text" fields; until a
 * read succeeds, both stay empty strings. needShowProtocol compares that version with the one
 * stored for a uid in a private SharedPreferences file. recordAcceptance writes that stored
 * version, keyed by uid.
 */
package com.netease.ntunisdk.base.protocol.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Reads the agreement shipped in the app's assets and keeps, per uid, the version each player
 * accepted.
 */
public class ProtocolProvider {
    private static final String TAG = "UniSDK-protocol-provider";
    private static final String ASSET = "unisdk_protocol.json";
    private static final String PREFS = "unisdk_protocol";

    private final Activity activity;
    private final ProtocolData data = new ProtocolData();

    public ProtocolProvider(Activity activity) {
        this.activity = activity;
    }

    public void loadProtocol() {
        try (InputStream in = activity.getAssets().open(ASSET)) {
            // The whole asset is read as one string. A missing key throws JSONException, which is
            // caught, so version may already be set while text stays empty.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            data.version = json.getString("version");
            data.text = json.getString("text");
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "cannot read " + ASSET + ": " + e);
        }
    }

    /**
     * True until this uid has accepted the loaded version.
     */
    public boolean needShowProtocol(String uid) {
        // A uid with no record gives null, which never equals the version, so the popup is needed.
        // A stored "2" against a loaded "3" is also true, as is an unloaded "" against null.
        return !data.version.equals(prefs(activity).getString(uid, null));
    }

    public String getProtocolText() {
        return data.text;
    }

    public ProtocolData getProtocolData() {
        return data;
    }

    public void setUid(String uid) {
        data.gameUid = uid;
    }

    public static void recordAcceptance(Context context, String uid, String version) {
        prefs(context).edit().putString(uid, version).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
