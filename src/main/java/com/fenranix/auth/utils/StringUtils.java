/*
 * Helpers for null-or-empty checks and for colouring keywords in a text that is meant for a
 * TextView.
 */
package com.fenranix.auth.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * The text with every occurrence of the first keyword in the first colour and of the second in
     * the second.
     */
    public static SpannableString matcherSearchText(int firstColor, int secondColor, String text, String firstKeyword, String secondKeyword) {
        SpannableString spannable = new SpannableString(text);
        colour(spannable, text, firstKeyword, firstColor);
        colour(spannable, text, secondKeyword, secondColor);
        return spannable;
    }

    private static void colour(SpannableString spannable, String text, String keyword, int color) {
        // Each search starts at the end of the previous match, so matches never overlap: for "aaa"
        // with keyword "aa", only 0..2 is coloured. An empty keyword ends the loop at once,
        // because indexOf("") would find position 0 forever. A null keyword throws
        // NullPointerException from indexOf.
        for (int at = text.indexOf(keyword); at >= 0 && !keyword.isEmpty(); at = text.indexOf(keyword, at + keyword.length())) {
            spannable.setSpan(new ForegroundColorSpan(color), at, at + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
