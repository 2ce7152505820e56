/*
 * Static helpers for null-tolerant comparison, lenient parsing with defaults, and in-place
 * StringBuilder edits. Parsers never throw on bad text and fall back to the caller's default
 * instead. Builder methods change the given builder rather than copying it.
 */
package com.fenvetra.ee.util.string;

/** Primitive string operations behind {@link StringUtils}. */
public class StringHelper {

    /** True when both are non-null and equal. */
    public static boolean equalsNullSafe(String s1, String s2) {
        // A null s1 gives false even when s2 is also null; a null s2 fails equals.
        return s1 != null && s1.equals(s2);
    }

    public static boolean isBlank(String s) {
        // String.trim drops every character up to ' ', so null, "" and " \t" all count as blank.
        return s == null || s.trim().length() == 0;
    }

    public static String toStringSafe(Object value) {
        return value == null ? "" : value.toString();
    }

    /** "true" or "false" in any case; anything else gives the default. */
    public static boolean parseBoolean(String s, boolean defaultValue) {
        if (s != null) {
            s = s.trim();
            // The match is exact after trimming, so " TRUE " gives true, while "yes" or "1" gives
            // the default.
            if (s.equalsIgnoreCase(Boolean.TRUE.toString()) || s.equalsIgnoreCase(Boolean.FALSE.toString())) {
                return Boolean.parseBoolean(s);
            }
        }
        return defaultValue;
    }

    public static int parseInt(String s, int defaultValue) {
        try {
            // Trimming first lets " 42 " parse to 42; an overflowing "3000000000" throws
            // NumberFormatException and yields the default.
            return s == null ? defaultValue : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLong(String s, long defaultValue) {
        try {
            return s == null ? defaultValue : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static StringBuilder reverse(StringBuilder sb) {
        return sb.reverse();
    }

    /** The first {@code length} characters. */
    public static String truncateToString(StringBuilder sb, int length) {
        // A length past the end is clamped: "abc" with 5 gives "abc".
        return sb.substring(0, Math.min(length, sb.length()));
    }

    public static int indexOf(StringBuilder sb, String pattern) {
        return sb.indexOf(pattern);
    }

    /** The index of the last character, -1 when empty. */
    public static int lastIndexOf(StringBuilder sb) {
        return sb.length() - 1;
    }

    /** Drops the last {@code length} characters. */
    public static void delete(StringBuilder sb, int length) {
        // Clamping at 0 empties the builder instead of throwing: "abcd" with 6 leaves "".
        sb.setLength(Math.max(0, sb.length() - length));
    }

    public static void trim(StringBuilder sb) {
        // Trimming the end first means an all-whitespace builder is already empty before the front
        // is scanned. Character.isWhitespace is used here, unlike String.trim, so a leading '\0'
        // stays.
        trimEnd(sb);
        int start = 0;
        while (start < sb.length() && Character.isWhitespace(sb.charAt(start))) {
            start++;
        }
        // A single delete of the whole leading run avoids shifting the contents once per
        // character.
        sb.delete(0, start);
    }

    public static void trimEnd(StringBuilder sb) {
        int end = sb.length();
        while (end > 0 && Character.isWhitespace(sb.charAt(end - 1))) {
            end--;
        }
        sb.setLength(end);
    }

    public static String concat(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // A null part is appended as "null", and an empty array gives "".
            sb.append(part);
        }
        return sb.toString();
    }

    /** The simple name of a dotted class name. */
    public static String baseName(String className) {
        // With no dot, lastIndexOf gives -1, so the whole name is returned; "a.b.C" gives "C".
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
