package com.fenranix.auth.utils;

import com.fenranix.auth.SuperSDKManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class EncryptionUtils {

    /**
     * The verify code the server checks: the MD5, in lower-case hex, of the request's values in the
     * order of their keys (a missing value counts as empty) followed by the game key.
     */
    public static String md5VerifyCode2(Map<String, String> map) {
        StringBuilder plain = new StringBuilder();
        for (String value : new TreeMap<>(map).values()) {
            plain.append(value == null ? "" : value);
        }
        plain.append(SuperSDKManager.gameKey);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(plain.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
