/*
 * Stores the SDK's login and payment values as strings or a boolean in one private
 * SharedPreferences file, each under a fixed key. Each setter writes through apply, so the write
 * reaches disk in the background while later reads in the same process already see it. Each getter
 * returns an empty string or false when its key was never written.
 */
package com.fenranix.auth.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the SDK keeps on the device: the signed-in account and session, the game's server id, and a
 * payment whose verification could not be completed.
 */
public class SharedPreferencesUtils {
    /**
     * The file name is the same for every instance, so separate instances read and write the same
     * values.
     */
    private static final String PREFS = "ican_sdk";
    private final SharedPreferences prefs;

    public SharedPreferencesUtils(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void put(String key, String value) {
        // apply never reports a failed write, and passing a null value removes the key, so the
        // matching getter falls back to its empty default.
        prefs.edit().putString(key, value).apply();
    }

    public String getDecryptAccount() {
        return prefs.getString("account", "");
    }

    public void setDecryptAccount(String account) {
        put("account", account);
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public void setGameAccount(String gameAccount) {
        put("game_account", gameAccount);
    }

    public boolean getIsAutoLogin() {
        return prefs.getBoolean("auto_login", false);
    }

    public void setIsAutoLogin(boolean autoLogin) {
        prefs.edit().putBoolean("auto_login", autoLogin).apply();
    }

    public void setLastLoginAccount(String account) {
        put("last_login_account", account);
    }

    public String getLoginType() {
        return prefs.getString("login_type", "");
    }

    public void setLoginType(String loginType) {
        put("login_type", loginType);
    }

    public String getSession() {
        return prefs.getString("session", "");
    }

    public void setSession(String session) {
        put("session", session);
    }

    public String getSid() {
        return prefs.getString("sid", "");
    }

    public void setSid(String sid) {
        put("sid", sid);
    }

    public void setPayment(String payment) {
        put("payment", payment);
    }
}
