/*
 * Turns raw ratings into one-decimal values strictly above zero, returning null for anything
 * missing, unparseable or out of range.
 */
package com.dorvera.tv.utils;

import java.util.Locale;

public final class RatingDisplay {

    /**
     * For example "7.46" rounds to 7.5 and returns "7.5"; "abc" throws NumberFormatException and
     * returns null.
     */
    public static String formatProviderRating(String rawRating) {
        if (rawRating == null) return null;
        String text = rawRating.trim();
        if (text.isEmpty()) return null;
        try {
            float value = Float.parseFloat(text);
            if (Float.isNaN(value) || Float.isInfinite(value) || value <= 0f || value >= 10f) return null;
            value = Math.round(value * 10f) / 10f;
            // Values such as 9.97 round up to 10.0 and are rejected here.
            if (value >= 10f) return null;
            return String.format(Locale.US, "%.1f", value);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static Float normalizeVerifiedRating(Float rawRating) {
        if (rawRating == null) return null;
        float value = rawRating;
        // Unlike formatProviderRating, exactly 10 is accepted.
        if (Float.isNaN(value) || Float.isInfinite(value) || value <= 0f || value > 10f) return null;
        return Math.round(value * 10f) / 10f;
    }
}
