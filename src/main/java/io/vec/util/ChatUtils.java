package io.vec.util;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatUtils {

    // An emoji code is its hex code point between colons, e.g. ":1f604:" (the emoji panel's hex form).
    private static final Pattern EMOJI_CODE = Pattern.compile(":([0-9a-fA-F]{4,6}):");

    /** Replaces each emoji code in text with the emoji character(s) it names. */
    public static String replaceEmojiCodes(Context context, String text) {
        if (text == null) {
            return null;
        }
        Matcher m = EMOJI_CODE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int codePoint = Integer.parseInt(m.group(1), 16);
            String replacement = Character.isValidCodePoint(codePoint)
                    ? new String(Character.toChars(codePoint)) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
