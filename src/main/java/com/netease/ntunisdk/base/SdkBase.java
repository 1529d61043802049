/*
 * Keeps the channel's state in two maps and a login flag. The constructor fills the properties
 * from a JSON asset, the game adds or overrides entries through setPropStr, and subclasses supply
 * init, login, logout and order checks. Results go to Unity through sendToGame, which logs the
 * message and sends a named message with a string payload to the listener object. Lifecycle events
 * are only logged here, except configuration changes, which lay out the agreement popup again if
 * its manager exists. The popup manager is created on first request and needs myCtx to be an
 * Activity.
 */
package com.netease.ntunisdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.netease.ntunisdk.base.protocol.ProtocolManager;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of every channel SDK: its properties (the channel's settings, read from the app's assets
 * when it is made, and what the game sets), features and login state. Results reach the game as
 * Unity messages to {@link #UNITY_OBJECT}.
 */
public abstract class SdkBase implements GamerInterface {
    private static final String TAG = "UniSDK Base";
    /**
     * The asset is read once per instance, in the constructor.
     */
    static final String CONFIG_ASSET = "unisdk_config.json";
    /**
     * Unity delivers every message to the scene object of this name.
     */
    public static final String UNITY_OBJECT = "UniSdkListener";
    /** The auth type of an account signed in through the channel. */
    public static final int AUTH_TYPE_ACCOUNT = 1;

    protected Context myCtx;
    /**
     * Every value is held as a string; JSONObject.getString converts other JSON types, so a config
     * value of 3 is stored as "3".
     */
    private final Map<String, String> props = new HashMap<>();
    private final Map<String, Boolean> features = new HashMap<>();
    private int loginStat;
    private ProtocolManager protocolManager;

    public SdkBase(Context ctx) {
        myCtx = ctx;
        // try-with-resources closes the stream. A missing asset, bad JSON or an empty asset
        // (Scanner.next throws) is only logged, and props keeps whatever keys were read before the
        // failure.
        try (InputStream in = ctx.getAssets().open(CONFIG_ASSET)) {
            // The "\A" delimiter makes next() return the whole stream as a single token.
            JSONObject config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                props.put(key, config.getString(key));
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "cannot read " + CONFIG_ASSET + ": " + e);
        }
    }

    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract void checkOrder(OrderInfo order);

    public abstract String getChannel();

    public abstract String getSDKVersion();

    protected abstract String getUniSDKVersion();

    public void guestBind() {
    }

    public void openManager() {
    }

    public void extendFunc(String extStr) {
    }

    public void upLoadUserInfo() {
    }

    public int getAuthType() {
        return AUTH_TYPE_ACCOUNT;
    }

    /**
     * Returns null until a SESSION property is set; resetCommonProp removes it again.
     */
    public String getLoginSession() {
        return getPropStr("SESSION");
    }

    public String getLoginUid() {
        return getPropStr("UIN");
    }

    /** Called by the game once its own login has succeeded. */
    protected void gameLoginSuccess() {
    }

    protected void trackCustomEvent(String eventId, String data) {
    }

    /**
     * Subclasses cannot override this public entry point; they customise the protected
     * gameLoginSuccess hook instead.
     */
    public final void notifyGameLoginSuccess() {
        gameLoginSuccess();
    }

    public final void sendCustomEvent(String eventId, String data) {
        trackCustomEvent(eventId, data);
    }

    /** The user-agreement popup, on the game's activity. */
    public ProtocolManager getProtocolManager() {
        if (protocolManager == null) {
            // The cast throws ClassCastException when myCtx is not an Activity. The manager is
            // cached, so later calls share the same popup.
            protocolManager = new ProtocolManager((Activity) myCtx);
        }
        return protocolManager;
    }

    public String getPropStr(String key) {
        return props.get(key);
    }

    public String getPropStr(String key, String defaultValue) {
        String value = props.get(key);
        return value == null ? defaultValue : value;
    }

    public int getPropInt(String key, int defaultValue) {
        try {
            // parseInt(null) also throws NumberFormatException, so a missing key returns the
            // default, just as text like "12 " or "abc" does.
            return Integer.parseInt(props.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public void setFeature(String name, boolean enabled) {
        features.put(name, enabled);
    }

    public boolean hasFeature(String name) {
        // A name that was never set gives null, which equals nothing, so the answer is false
        // without an unboxing NullPointerException.
        return Boolean.TRUE.equals(features.get(name));
    }

    public void setLoginStat(int stat) {
        loginStat = stat;
    }

    public boolean hasLogin() {
        // Any nonzero stat counts as logged in.
        return loginStat != 0;
    }

    /** Forgets the signed-in account. */
    public void resetCommonProp() {
        // Only these three login keys are removed; values read from the config asset stay.
        props.remove("LOGIN_TYPE");
        props.remove("UIN");
        props.remove("SESSION");
        loginStat = 0;
    }

    public void loginDone(int code) {
        sendToGame("OnLoginDone", String.valueOf(code));
    }

    public void logoutDone(int code) {
        sendToGame("OnLogoutDone", String.valueOf(code));
    }

    public void checkOrderDone(OrderInfo order) {
        try {
            // The payload looks like {"orderId":"a1","productId":"p1","orderStatus":2}. Putting a
            // null value removes the key, so a null id is simply left out of the payload.
            sendToGame("OnOrderCheckDone", new JSONObject()
                    .put("orderId", order.getOrderId())
                    .put("productId", order.getProductId())
                    .put("orderStatus", order.getOrderStatus()).toString());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "checkOrderDone: " + e);
        }
    }

    void sendToGame(String method, String message) {
        // Every message is logged together with the channel name and the UniSDK version from the
        // subclass.
        UniSdkUtils.i(TAG, method + " " + message + " (" + getChannel() + " " + getUniSDKVersion() + ")");
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, message);
    }

    @Override
    public void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        UniSdkUtils.d(TAG, "handleOnRequestPermissionsResult " + requestCode);
    }

    @Override
    public void handleOnNewIntent(Intent intent) {
        UniSdkUtils.d(TAG, "handleOnNewIntent " + intent);
    }

    @Override
    public void handleOnPause() {
        UniSdkUtils.d(TAG, "handleOnPause");
    }

    @Override
    public void handleOnResume() {
        UniSdkUtils.d(TAG, "handleOnResume");
    }

    @Override
    public void handleOnStart() {
        UniSdkUtils.d(TAG, "handleOnStart");
    }

    @Override
    public void handleOnRestart() {
        UniSdkUtils.d(TAG, "handleOnRestart");
    }

    @Override
    public void handleOnStop() {
        UniSdkUtils.d(TAG, "handleOnStop");
    }

    @Override
    public void handleOnBackPressed() {
        UniSdkUtils.d(TAG, "handleOnBackPressed");
    }

    @Override
    public void handleOnConfigurationChanged(Configuration newConfig) {
        UniSdkUtils.d(TAG, "handleOnConfigurationChanged");
        // The popup is laid out again only if its manager has already been created; this call
        // never creates the manager.
        if (protocolManager != null) {
            protocolManager.onConfigurationChanged();
        }
    }

    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.d(TAG, "handleOnActivityResult " + requestCode + " " + resultCode);
    }
}
