/*
 * Stand-in for the text-review SDK (outside code whose service is not rebuilt here): it checks a text
 * against a small word list shipped with it and answers a JSON verdict, {"pass": true|false,
 * "content": the text with every listed word masked by '*'}.
 */
package com.netease.environment;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvManager {
    private static final String TAG = "EnvManager";
    private static final String[] WORDS = {"fuck", "shit", "bitch", "傻逼", "操你"};
    private static boolean logEnabled;

    public static void enableLog(boolean enable) {
        logEnabled = enable;
    }

    public static void initSDK(Context context, String appId, String channelId, String roleId) {
        log("initSDK app " + appId + ", channel " + channelId + ", role " + roleId);
    }

    public static String reviewNicknameV2(String content) {
        return review(content);
    }

    public static String reviewWordsV2(String wordsType, String content, String scene) {
        log("reviewWords type " + wordsType + ", scene " + scene);
        return review(content);
    }

    private static String review(String content) {
        String masked = content;
        for (String word : WORDS) {
            char[] stars = new char[word.length()];
            Arrays.fill(stars, '*');
            masked = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE).matcher(masked)
                    .replaceAll(Matcher.quoteReplacement(new String(stars)));
        }
        try {
            String verdict = new JSONObject().put("pass", masked.equals(content)).put("content", masked).toString();
            log(verdict);
            return verdict;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String msg) {
        if (logEnabled) {
            Log.d(TAG, msg);
        }
    }
}
