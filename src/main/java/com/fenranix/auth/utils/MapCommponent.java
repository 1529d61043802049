/*
 * Builds the register/bind form one field at a time under the server's key names; each setter
 * replaces any earlier value. getMap returns the live map, so later setter calls still change it.
 */
package com.fenranix.auth.utils;

import java.util.HashMap;

/**
 * The form of a register/bind request.
 */
public class MapCommponent {
    private final HashMap<String, String> map = new HashMap<>();

    public void setGameId(String gameId) {
        map.put("game_id", gameId);
    }

    public void setAccount(String account) {
        map.put("account", account);
    }

    public void setPassword(String password) {
        map.put("password", password);
    }

    public void setDeviceId(String deviceId) {
        map.put("device_id", deviceId);
    }

    public void setVerify(String verify) {
        map.put("verify", verify);
    }

    public HashMap<String, String> getMap() {
        return map;
    }
}
