package com.fenvetra.ee.util.string;

import java.util.Set;
import java.util.regex.Pattern;

public class StringPatterns {

    /** Splits the string at every occurrence of the literal delimiter. */
    public static String[] split(String s, String delimiter) {
        return s.split(Pattern.quote(delimiter));
    }

    /** Splits a key into its name and the rest at the first ':'. */
    public static String[] splitParts(String s) {
        return s.split(":", 2);
    }

    /** One pattern that matches any of the sources; literal sources are quoted first. */
    public static Pattern buildPattern(Set<String> sources, boolean literal) {
        StringBuilder regex = new StringBuilder();
        for (String source : sources) {
            if (regex.length() > 0) {
                regex.append('|');
            }
            regex.append(literal ? Pattern.quote(source) : source);
        }
        return Pattern.compile(regex.toString());
    }
}
