/*
 * Parses trimmed text; null or unparsable input gives the default.
 */
package cn.com.talrevex.wolf.utils;

/**
 * Stand-in for the maker's library: parses numbers, falling back to a default.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    public static int parseInt(String str, int defaultValue) {
        try {
            return str == null ? defaultValue : Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLong(String str, long defaultValue) {
        try {
            return str == null ? defaultValue : Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
