package com.fenvetra.ee.util.string;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StringUtilsTest {

    @Test
    void parsesValuesWithDefaults() {
        assertEquals(42, StringUtils.toIntOrDefault(" 42 ", 5));
        assertEquals(5, StringUtils.toIntOrDefault("x", 5));
        assertEquals(5, StringUtils.toIntOrDefault(null, 5));
        assertEquals(7L, StringUtils.toLongOrDefault("7", -1L));
        assertTrue(StringUtils.toBooleanOrDefault("TRUE", false));
        assertTrue(StringUtils.toBooleanOrDefault("maybe", true));
        assertFalse(StringUtils.equalsNullSafe(null, null));
        assertTrue(StringUtils.equalsOrBothNull(null, null));
        assertTrue(StringUtils.isBlank(" \t"));
    }

    @Test
    void splitsAndJoins() {
        assertEquals(Arrays.asList("a", "b", "c"), StringUtils.splitToList(" a, b ,c", ","));
        assertArrayEquals(new int[]{1, 2}, StringUtils.splitToIntArray("1;2", ";"));
        // the default delimiter is blank, so the whole trimmed value is one token
        assertEquals(Arrays.asList("a,b"), StringUtils.splitToList(" a,b "));
        assertEquals("a|b", StringUtils.join(new String[]{"a", "b"}, "|"));
        assertEquals("ab", StringUtils.join(Arrays.asList(" a", "b ")));
        assertEquals("abc", StringUtils.concat(new String[]{"a", "b", "c"}));
    }

    @Test
    void formatsAndExpands() {
        assertEquals("1,234,567", StringUtils.formatNumber(1234567));
        assertEquals("999", StringUtils.formatNumber(999));
        assertEquals("a/b", StringUtils.prefixSegments("a/b/c", 2));
        assertEquals("/b/c", StringUtils.suffixSegments("a/b/c", 2));
        assertEquals("String", StringUtils.getBaseName("java.lang.String"));
        Properties props = new Properties();
        props.setProperty("user", "joe");
        assertEquals("hi joe!", StringUtils.expandProperties("hi ${user}!", props));
        assertEquals("int[]", StringUtils.classesToString(new Class[]{int[].class}));
    }

    @Test
    void negativesGuidEndsAndEmptyPaths() {
        assertEquals("-1,234,567", StringUtils.formatNumber(-1234567));
        assertEquals("-100,000", StringUtils.formatNumber(-100000));
        assertEquals("ab", StringUtils.extractGuid("guid=ab*x"));
        assertEquals("abc", StringUtils.extractGuid("n=1*guid=abc*def*ghi"));
        assertEquals("a", StringUtils.extractGuid("guid=a"));
        assertNull(StringUtils.extractGuid("xguid=ab"));
        assertNull(StringUtils.extractGuid("guid="));
        assertEquals("", StringUtils.prefixSegments("", 2));
        assertEquals("", StringUtils.suffixSegments("", 2));
        assertEquals("/a/b", StringUtils.prefixSegments("/a/b/c", 2));
        assertEquals("/c", StringUtils.suffixSegments("/a/b/c/", 1));
        // blank separators: chop always drops the last character, repeat and ordinals add nothing
        assertEquals("a", StringUtils.chop("ab"));
        assertEquals("", StringUtils.repeat(3));
        assertEquals("2", StringUtils.toOrdinal(2));
    }
}
