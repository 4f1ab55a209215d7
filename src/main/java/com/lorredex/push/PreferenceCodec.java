/*
 * Converts strings to and from Base64 for storage, treating failures as absent values.
 */
package com.lorredex.push;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Turns a value into the form it is stored in preferences and back: Base64 of its UTF-8 bytes.
 * null stays null, and a stored value that is not Base64 decodes to null.
 */
public class PreferenceCodec {

    public static String encode(Context context, String value) {
        if (value == null) return null;
        // NO_WRAP keeps the encoded value on one line, without the newlines Base64 would otherwise
        // insert.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(Context context, String stored) {
        if (stored == null) return null;
        try {
            // Decoding uses the same NO_WRAP flag and UTF-8 as encode, so decode(encode(s))
            // returns s.
            return new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            ChabokLogger.warn(ChabokLogger.className, "Cannot decode stored value");
            return null;
        }
    }
}
