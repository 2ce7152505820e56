/*
 * Collects static string helpers: null-tolerant checks, parsing with defaults, tokenizing into
 * lists, sets and int arrays, joining and concatenation, number and ordinal formatting, path
 * segment slicing, ${...} property expansion and identifier extraction from keys. Splitting goes
 * through Tokenizer behind the TokenIterator interface, and many methods delegate to StringHelper,
 * CollectionUtils or ReflectionUtils. The class keeps no changing state: KEY_PREFIX and MESSAGES
 * are filled once by the static initializer through decode. The fixed text written by repeat,
 * toOrdinal, expandProperties, toLines, argsToString, classesToString and extractIdentifier's
 * warning comes from MESSAGES by index.
 */
package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.StringUtil;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.reflect.ReflectionUtils;
import com.fenvetra.ee.util.spi.TokenIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class StringUtils
{
    /**
     * Returned by the index searches and used as the default of toInt, so a parsed value of -1
     * cannot be told apart from a failed or missing one.
     */
    public static final int NOT_FOUND = -1;
    public static final String EMPTY = "";
    public static final String EMPTY_TEXT = "";
    public static final String EMPTY_SEPARATOR = "";
    public static final String TAB = "\t";
    public static final String[] EMPTY_ARRAY;


    public static boolean equalsNullSafe(String s1, String s2) {
        return StringHelper.equalsNullSafe(s1, s2);
    }

    public static boolean equalsOrBothNull(String s1, String s2)
    {
        // Unlike equalsNullSafe, the rule is spelled out here: two nulls are equal, and a null
        // never equals a non-null value.
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    public static boolean startsWithNullSafe(String s1, String s2)
    {
        // A null s1 gives false before startsWith is reached.
        return s1 == null ? false : s1.startsWith(s2);
    }

    public static TokenIterator tokenize(String s, String delimiters) {
        return new Tokenizer(s, delimiters);
    }


    /**
     * Scans for "guid=" at the start of the key or right after a '*', then takes the text up to
     * the next '*' or to the end of the key. For example, "a*guid=XYZ*b" sets the start to 7,
     * finds '*' at 10 and returns "XYZ". Returns null when no marker is found or the value is
     * empty.
     */
    public static String extractGuid(String serviceKey)
    {
        char[] chars = serviceKey.toCharArray();
        int guidValueStart = NOT_FOUND;
        int guidValueEnds = NOT_FOUND;
        for (int index = 0; index < chars.length; index++) {
            // The bound index < length - 5 requires at least one character after "guid=", so a key
            // ending in "guid=" is not matched.
            if (index < chars.length - 5 &&
                chars[index] == 'g' &&
                chars[index+1] == 'u' &&
                chars[index+2] == 'i' &&
                chars[index+3] == 'd' &&
                chars[index+4] == '=' &&
                (index == 0 || chars[index-1] == '*'))
            {
                guidValueStart = index+5; // "guid=".length() == 5
            }
            // A '*' only ends the value once a start is known; stars before the marker are
            // ignored.
            if (guidValueStart >= 0 && chars[index] == '*') {
                guidValueEnds = index;
                break;
            }
        }

        // No closing '*' after the marker means the value runs to the end of the key.
        if (guidValueStart >= 0 && guidValueEnds < 0) {
            guidValueEnds = chars.length;
        }
        if (guidValueStart < 0) {
            return null;
        }
        String guidValue = serviceKey.substring(guidValueStart, guidValueEnds);
        // "guid=*x" sets both start and end to 5, giving an empty value that is reported as null.
        if (guidValue.length() == 0) {
            return null;
        }
        return guidValue;
    }

    /**
     * "a.b.C" gives "a.b"; a name without a dot is returned whole.
     */
    public static String getPackageName(String className) {
        int lastDot = className.lastIndexOf('.');
        if (lastDot != NOT_FOUND) {
            return className.substring(0, lastDot);
        }
        return className;
    }


    public static int indexOfNth(String string, char c, int from, int n) {
        return indexOfNth(string.toCharArray(), c, from, n);
    }

    /**
     * Counts matches of ch forward from index from and returns the index of the n-th one. With
     * "a/b/c/d", '/', from 0 and n 2, matches at 1 and 3 give 3. Because count is incremented
     * before the comparison, an n of zero or less never matches and yields NOT_FOUND.
     */
    public static int indexOfNth(char[] chArray, char ch, int from, int n) {
        int count = 0;
        for (int i = from, incr = 1, length = chArray.length; i < length; i += incr) {
            if (chArray[i] == ch && ++count == n) {
                return i;
            }
        }
        return NOT_FOUND;
    }

    public static int lastIndexOfNth(String string, char c, int from, int n) {
        return lastIndexOfNth(string.toCharArray(), c, from, n);
    }

    /**
     * Mirror of indexOfNth that scans backward from index from inclusive, so from must be below
     * the array length. A negative from skips the loop and returns NOT_FOUND.
     */
    public static int lastIndexOfNth(char[] chArray, char ch, int from, int n) {
        int count = 0;
        for (int i = from, incr = -1; i >= 0; i += incr) {
            if (chArray[i] == ch && ++count == n) {
                return i;
            }
        }
        return NOT_FOUND;
    }

    /**
     * Values between -999 and 999 need no grouping and are returned as plain digits.
     */
    public static String formatNumber(long number) {
        if (number > -1000 && number < 1000) {
            return Long.toString(number);
        }
        StringBuilder sb = StringHelper.reverse(new StringBuilder(Long.toString(number)));
        StringBuilder grouped = new StringBuilder(sb.length() + 3);
        char[] chars = sb.toString().toCharArray();
        // Digits are reversed, so a comma goes before every third digit.
        for (int i = 0, length = chars.length; i < length; i++) {
            char c = chars[i];
            // The c != '-' test stops a comma before the sign. For -123456 the reversed text
            // "654321-" puts '-' at position 6, which is a multiple of 3, and the result would
            // otherwise begin "-,".
            if (i != 0 && i % 3 == 0 && c != '-') {
                grouped.append(',');
            }
            grouped.append(c);
        }

        // Reversing back restores order: 1234567 becomes "765,432,1" while reversed and
        // "1,234,567" at the end.
        return StringHelper.reverse(grouped).toString();
    }

    /**
     * Appends MESSAGES[3] count times; a count of zero or less gives an empty string.
     */
    public static String repeat(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(MESSAGES[3]);
        }
        return sb.toString();
    }

    public static boolean isEmpty(String s) {
        return (s == null || s.length() == 0);
    }

    public static boolean isNotEmpty(String s) {
        return (s != null && s.length() > 0);
    }

    public static boolean isBlank(String s) {
        // trim drops leading and trailing characters up to the space character, so a string of
        // only such characters counts as blank.
        return (s == null || s.length() == 0 || s.trim().length() == 0);
    }

    public static String defaultIfEmpty(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }


    public static boolean toBooleanOrDefault(String bval, boolean defaultValue) {
        return StringHelper.parseBoolean(bval, defaultValue);
    }

    public static int toInt(String ival) {
        return toIntOrDefault(ival, NOT_FOUND);
    }

    public static int toIntOrDefault(String ival, int defaultValue) {
        return StringHelper.parseInt(ival, defaultValue);
    }

    public static long toLong(String lval) {
        return toLongOrDefault(lval, -1L);
    }

    public static long toLongOrDefault(String lval, long defaultValue) {
        return StringHelper.parseLong(lval, defaultValue);
    }

    public static boolean containsNotEmpty(String test, CharSequence pattern) {
        return (!isEmpty(test) && test.contains(pattern));
    }

    /**
     * Numbers whose last two digits are 11, 12 or 13 take MESSAGES[4]; the rest pick a suffix from
     * the last digit. For example, 112 leaves 12 and gets MESSAGES[4], while 21 gets MESSAGES[7].
     */
    public static String toOrdinal(int num) {
        int[] exception = new int[]{11, 12, 13};
        for (int n : exception) {
            // The text of num % 100 is compared, so negatives such as -11 give "-11", which still
            // ends with "11".
            if (Integer.toString(num % 100).endsWith(Integer.toString(n))) {
                return num + MESSAGES[4];
            }
        }
        // For a negative num the remainder is negative, which falls to the default suffix.
        switch (num % 10) {
            case 1: return num + MESSAGES[7];
            case 2: return num + MESSAGES[5];
            case 3: return num + MESSAGES[6];
            default: return num + MESSAGES[4];
        }
    }


    public static String[] splitToArray(String s) {
       return splitToArray(s, EMPTY);
    }

    public static List<String> splitToList(String s) {
        return splitToList(s, EMPTY);
    }

    public static String[] splitToArray(String s, String delim) {
        List<String> list = splitToList(s, delim);
        return CollectionUtils.toArray(list, new String[list.size()]);
    }

    public static List<String> splitToList(String s, String delim)
    {
        // The empty check comes first so Tokenizer never receives a null or empty string; every
        // token is trimmed.
        if (isEmpty(s)) {
            return CollectionUtils.emptyList();
        }
        List<String> list = new ArrayList<String>();
        TokenIterator tokens = new Tokenizer(s, delim);
        while (tokens.hasMoreTokens()) {
            list.add(tokens.nextToken().trim());
        }
        return list;
    }

    public static Set<String> splitToSet(String s) {
        return splitToSet(s, StringOperations.CaseConvert.none);
    }

    /**
     * Tokens are trimmed and then case-converted before insertion, so duplicates that differ only
     * in surrounding space, or in case under upper or lower, collapse into one entry.
     */
    private static Set<String> splitToSet(String s, StringOperations.CaseConvert caseConvert)
    {
        if (isEmpty(s)) {
            return CollectionUtils.emptySet();
        }
        Set<String> set = new HashSet<String>();
        TokenIterator tokens = new Tokenizer(s, EMPTY_SEPARATOR);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim();
            switch(caseConvert) {
                case upper:
                    token = token.toUpperCase();
                    break;
                case lower:
                    token = token.toLowerCase();
                    break;
                default:
                    break;
            }
            set.add(token);
        }
        return set;
    }

    public static int[] splitToIntArray(String s) {
        return splitToIntArray(s, EMPTY);
    }

    public static int[] splitToIntArray(String s, String delim) {
        if (isEmpty(s)) {
            return new int[0];
        }
        TokenIterator tokens;
        // The array is sized from countTokens before iteration, so the loop relies on nextToken
        // giving exactly that many tokens. Integer.parseInt throws NumberFormatException on any
        // non-numeric token.
        int[] intArray = new int[(tokens = new Tokenizer(s, delim)).countTokens()];
        for(int index = 0; tokens.hasMoreTokens();) {
            String token = tokens.nextToken().trim();
            intArray[index++] = Integer.parseInt(token);
        }
        return intArray;
    }

    public static List<Integer> splitToIntList(String s, String delim) {
        if (isEmpty(s)) {
            return new ArrayList<Integer>(0);
        }
        TokenIterator tokens;
        // Presized like splitToIntArray and fails the same way on a non-numeric token.
        List<Integer> intList = new ArrayList<Integer>((tokens = new Tokenizer(s, delim)).countTokens());
        for(; tokens.hasMoreTokens();) {
            String token = tokens.nextToken().trim();
            intList.add(Integer.parseInt(token));
        }
        return intList;
    }

    /**
     * A null array gives null and an empty array gives an empty string; the separator goes only
     * between elements, never after the last.
     */
    public static String join(long[] numberArray) {
        if (numberArray == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0, length = numberArray.length; i < length; i++) {
            builder.append(numberArray[i]);
            if (i != numberArray.length - 1) {
                builder.append(EMPTY_SEPARATOR);
            }
        }
        return builder.toString();
    }

    public static String join(int[] numberArray) {
        if (numberArray == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0, length = numberArray.length; i < length; i++) {
            builder.append(numberArray[i]);
            if (i != numberArray.length - 1) {
                builder.append(EMPTY_SEPARATOR);
            }
        }
        return builder.toString();
    }

    public static String join(String[] stringArray) {
        return join(stringArray, EMPTY_SEPARATOR);
    }

    public static String join(String[] stringArray, String delim) {
        if (stringArray == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0, length = stringArray.length; i < length; i++) {
            builder.append(stringArray[i]);
            if (i != stringArray.length - 1) {
                builder.append(delim);
            }
        }
        return builder.toString();
    }

    public static String join(final Collection<String> strings) {
        return join(strings, EMPTY_SEPARATOR);
    }

    /**
     * Each element is trimmed, so the elements must not be null; the first flag keeps the
     * separator out of the first position.
     */
    public static String join(final Collection<String> strings, String separator)
    {
        if (strings == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String value: strings) {
            if (!first) {
                builder.append(separator);
            }
            builder.append(value.trim());
            first = false;
        }
        return builder.toString();
    }

    /**
     * Unlike the other joins, the separator follows every element including the last; chop removes
     * one trailing character when the result ends with EMPTY_SEPARATOR.
     */
    public static String join(Enumeration<String> enumeration)
    {
        if (enumeration == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (; enumeration.hasMoreElements();) {
            builder.append(enumeration.nextElement());
            builder.append(EMPTY_SEPARATOR);
        }
        return builder.toString();
    }

    /**
     * Unlike splitToList, there is no empty check, so the string goes straight to Tokenizer; the
     * list is presized from countTokens.
     */
    public static ArrayList<String> splitToArrayList(String s, String delim) {
        TokenIterator tokens = new Tokenizer(s, delim);
        ArrayList<String> entries = new ArrayList<String>(tokens.countTokens());
        while (tokens.hasMoreTokens()) {
            entries.add(tokens.nextToken().trim());
        }
        return entries;
    }

    public static String chop(String joined) {
        if (joined.endsWith(EMPTY_SEPARATOR)) {
            return joined.substring(0, joined.length() - 1);
        }
        return joined;
    }

    /**
     * One token returns the input unchanged. Otherwise up to the first three tokens are kept, each
     * followed by the separator, plus one more separator appended after them.
     */
    public static String abbreviateTokens(String tokens) {
        TokenIterator st = new Tokenizer(tokens, EMPTY_SEPARATOR);
        int tokenCount = st.countTokens();
        if (tokenCount == 1) {
            return tokens;
        }
        else {
            StringBuilder buf = new StringBuilder();
            if (tokenCount == 2) {
                buf.append(st.nextToken()).append(EMPTY_SEPARATOR).append(EMPTY_SEPARATOR);
            }
            else if (tokenCount == 3) {
                buf.append(st.nextToken()).append(EMPTY_SEPARATOR).append(st.nextToken()).append(EMPTY_SEPARATOR)
                        .append(EMPTY_SEPARATOR);
            }
            else {
                buf.append(st.nextToken()).append(EMPTY_SEPARATOR).append(st.nextToken()).append(EMPTY_SEPARATOR)
                        .append(st.nextToken()).append(EMPTY_SEPARATOR).append(EMPTY_SEPARATOR);
            }
            return buf.toString();
        }
    }


    /** See {@link StringHelper#truncateToString(StringBuilder,int)} */
    public static String truncateBuilder(StringBuilder buffer, int length) {
        return StringHelper.truncateToString(buffer, length);
    }

    /** See {@link StringHelper#indexOf(StringBuilder,String)} */
    public static int indexOfBuilder(StringBuilder buffer, String pattern) {
        return StringHelper.indexOf(buffer, pattern);
    }

    /** See {@link StringHelper#lastIndexOf(StringBuilder)} */
    public static int lastIndexOfBuilder(StringBuilder buffer) {
        return StringHelper.lastIndexOf(buffer);
    }

    /** See {@link StringHelper#delete(StringBuilder,int)} */
    public static void deleteFromBuilder(StringBuilder buffer, int length) {
        StringHelper.delete(buffer, length);
    }

    /** See {@link StringHelper#trim(StringBuilder)} */
    public static void trimBuilder(StringBuilder buffer) {
        StringHelper.trim(buffer);
    }

    public static String truncateBuilderTo(StringBuilder sb, int threshold) {
        // The helper is called only when the builder is longer than threshold; otherwise its full
        // text is returned.
        return sb.length() > threshold ? StringHelper.truncateToString(sb, threshold) : sb.toString();
    }

    /**
     * Null gives null, an empty array gives EMPTY and a single element is returned as is; only two
     * or more go to StringHelper.concat.
     */
    public static String concat(String[] args) {
        if (args == null) {
            return null;
        }
        else if (args.length == 0) {
            return EMPTY;
        }
        else if (args.length == 1) {
            return args[0];
        }
        else {
            return StringHelper.concat(args);
        }
    }

    public static String concat(List<String> l) {
        // l must not be null, since its size is read to size the array.
        return concat(CollectionUtils.toArray(l, new String[l.size()]));
    }

    /**
     * Concat all the elements in a java.util.Collection
     * <code>orig</code>
     */
    public static String concat(Collection<String> orig)
    {
        int size = orig.size();
        String[] array = CollectionUtils.toArray(orig, new String[size]);
        return concat(array);
    }

    /**
     * Expand ${..} segments in string using the default properties.
     *
     * @param s is the string to expand
     * @return the expanded string
     */
    public static String expandProperties(String s)
    {
        return expandProperties(s, StringUtil.defaultProperties());
    }

    /**
     * Copies characters until "${" opens a placeholder, then drops everything up to the matching
     * '}' and appends the property value, or MESSAGES[2] when the key is absent. For "a${x}b" with
     * x=1: '$' at 1 sets startValue to 3, '}' at 4 gives key "x", and the output is "a1b".
     */
    public static String expandProperties(String s, Properties expanderMap)
    {
        String expandedValue = s;

        if (isEmpty(s)) {
            return expandedValue;
        }

        String key;

        // startValue is the index just after "${" and so is at least 2 while a placeholder is
        // open; zero means none is open, which is why the > 0 tests work as flags.
        int startValue = 0;
        int endValue = 0;

        StringBuilder sb = new StringBuilder();
        char[] value = s.toCharArray();
        for (int i = 0, length = value.length; i < length; i++) {
            switch (value[i]) {
                case '$':
                    if (i + 1 < length && value[i + 1] == '{') {
                        startValue = i + 2;
                    }
                    // falls through
                default:
                    if (startValue > 0) {
                        switch (value[i]) {
                            case '}':
                                endValue = i;
                        }
                    }
            }
            if (startValue > 0 && endValue > 0) {
                key = s.substring(startValue, endValue);
                // An empty key, as in "${}", appends nothing.
                if (isEmpty(key) == false) {
                    sb.append(expanderMap.getProperty(key, MESSAGES[2]));
                }
                startValue = 0;
                endValue = 0;
            }
            else if (startValue == 0 && endValue == 0) {
                sb.append(value[i]);
            }
        }
        // An unclosed placeholder is copied back from its "${" onward, so "a${xy" stays "a${xy".
        if (startValue > 0) {
            sb.append(s, startValue - 2, s.length());
        }
        expandedValue = sb.toString();

        return expandedValue;
    }

    public static void trimBuilderEnd(StringBuilder sb) {
        StringHelper.trimEnd(sb);
    }

    public static String prefixSegments(String path, int count) {
        return prefixSegments(path, count, '/');
    }

    /**
     * A leading delimiter is skipped, then the text is cut just before the count-th delimiter
     * after it. "/a/b/c" with count 2 finds delimiters at 2 and 4 and returns "/a/b". Fewer
     * delimiters, or a count of zero or less, return the whole string.
     */
    public static String prefixSegments(String s, int count, char delim) {
        char[] value = s.toCharArray();
        int start = 0;
        int end = value.length;
        if (value.length > 0 && value[0] == delim) {
            start++;
        }
        int startAt = indexOfNth(value, delim, start, count);
        if (startAt != NOT_FOUND) {
            end = startAt;
        }
        return s.substring(0, end);
    }

    public static String suffixSegments(String path, int range) {
        return suffixSegments(path, range, '/');
    }

    /**
     * A trailing delimiter is ignored, then the text starts at the range-th delimiter found
     * scanning backward. "/a/b/c/" with range 2 drops the final '/', finds '/' at 4 and 2, and
     * returns "/b/c" with its leading delimiter.
     */
    public static String suffixSegments(String path, int range, char delim)
    {
        char[] value = path.toCharArray();
        // For an empty path end becomes -1, the backward search returns NOT_FOUND and substring(0,
        // 0) gives an empty string.
        int end = value.length - 1;
        int start = 0;
        if (end >= 0 && value[end] == delim) {
            end--;
        }
        int startAt = lastIndexOfNth(value, delim, end, range);
        if (startAt != NOT_FOUND) {
            start = startAt;
        }
        path = path.substring(start, end + 1);
        return path;
    }

    /**
     * Replace the delimiters ':' and '|' with the specified value
     *
     * @param payload
     * @param sep The new delimiter
     */
    public static String replaceSeparators(String payload, char sep)
    {
        if (isEmpty(payload)) {
            return payload;
        }
        else {
            String s = payload.replace(':', sep);
            s = s.replace('|', sep);
            return s;
        }
    }

    /**
     * length must not be negative, since substring would throw for it.
     */
    public static String truncate(String string, int length) {
        if (string.length() > length) {
            return string.substring(0, length);
        }
        return string;
    }

    /**
     * Each argument, null included through String.valueOf, is followed by MESSAGES[13]; a null
     * array gives MESSAGES[14] and an empty array gives an empty string.
     */
    public static String toLines(Object[] args)
    {
        StringBuilder buffer = new StringBuilder();

        if (args != null) {
            for (Object arg : args) {
                buffer.append(EMPTY);
                buffer.append(String.valueOf(arg));
                buffer.append(MESSAGES[13]);
            }
        }
        else {
            buffer.append(MESSAGES[14]);
        }

        return buffer.toString();
    }


    public static String getBaseName(String className) {
        return StringHelper.baseName(className);
    }

    /**
     * Takes a raw List and calls toString on every element, so elements must be non-null; the
     * separator goes only between elements.
     */
    public static String join(List parts, String separator) {
        StringBuffer sb = new StringBuffer();
        for(int i=0; i < parts.size(); i++) {
            sb.append(parts.get(i).toString());
            if( i < parts.size() -1 )
                sb.append(separator);
        }
        return sb.toString();
    }

    public static double[] toDoubleArray(float[] array) {
        double[] da = new double[array.length];
        for (int i = 0; i < da.length; i++) {
            // Each float widens to a double without losing its value.
            da[i] = array[i];
        }
        return da;
    }

    public static String toStringSafe(Object value) {
        return StringHelper.toStringSafe(value);
    }

    /**
     * Each argument becomes a record of MESSAGES entries around its type name and value, with
     * MESSAGES[2] in place of the type for a null argument. Records are separated by MESSAGES[8].
     * args itself must not be null.
     */
    public static String argsToString(Object[] args)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(EMPTY);
        for (int i = 0; i < args.length; i++) {
            builder.append(MESSAGES[11]);
            builder.append(MESSAGES[10]);
            builder.append(args[i] != null ? ReflectionUtils.typeName(args[i].getClass()) : MESSAGES[2]);
            builder.append(MESSAGES[12]);
            builder.append(String.valueOf(args[i]));
            builder.append(MESSAGES[9]);
            if (i != args.length - 1) {
                builder.append(MESSAGES[8]);
            }
        }
        builder.append(EMPTY);
        return builder.toString();
    }

    public static String classesToString(Class[] types)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(EMPTY);
        // The null check is part of the loop condition, so a null array yields just the
        // surrounding EMPTY appends.
        for (int i = 0; types != null && i < types.length; i++) {
            builder.append(ReflectionUtils.typeName(types[i]));
            // Uses the same MESSAGES[8] separator as argsToString.
            if (i != types.length - 1) {
                builder.append(MESSAGES[8]);
            }
        }
        builder.append(EMPTY);
        return builder.toString();
    }


    /**
     * Package-visible so other classes in this package can check the same prefix as
     * extractIdentifier.
     */
    static final String KEY_PREFIX;
    /**
     * Indexed from 0 to 14 across the class; each index must stay matched to its entry in the
     * static initializer.
     */
    private static final String[] MESSAGES;



    /**
     * Accepts only keys starting with KEY_PREFIX that StringPatterns.splitParts breaks into
     * exactly two parts, and returns the second part up to its last '_'. For example, a second
     * part "abc_1" gives "abc". key must not be null.
     */
    public static String extractIdentifier(String key, AgentLogger log)
    {
        if (key.startsWith(KEY_PREFIX) == false) {
            return null;
        }
        try {
            String[] parts = StringPatterns.splitParts(key);
            if (parts.length != 2) {
                return null;
            }
            // A second part without '_' makes lastIndexOf return -1, and substring then throws,
            // which the catch below turns into a warning and null.
            return parts[1].substring(0, parts[1].lastIndexOf('_'));
        }
        catch (Exception e) {
            log.warn(MESSAGES[1] + key + MESSAGES[0] + e);
            return null;
        }
    }

    public static boolean isWhitespace(String id) {
        return StringHelper.isBlank(id);
    }

    // Strings are stored XOR-encoded and decoded when the class loads.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles through five fixed values by position, so characters 0, 5, 10 and so
            // on share one key; XOR with the same key reverses itself.
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }


    static {
        // The initializer assigns every static final field declared without a value, running
        // decode once per entry when the class loads and before any method can read the tables.
        KEY_PREFIX = decode("");
        MESSAGES = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
        // EMPTY_ARRAY is a shared zero-length array, so callers can return it instead of
        // allocating a new one.
        EMPTY_ARRAY = new String[0];
    }
}
