package com.fenvetra.ee.agent.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * String matching through a hash set: a suffix lookup tries the matchee's tail once for each length among the strings.
 */
public class HashStringMatcher implements CollectionMatcher
{
    private final Set<String> strings;
    private final Set<Integer> lengths = new TreeSet<Integer>();

    public HashStringMatcher(final String[] strings) {
        this.strings = new HashSet<String>(Arrays.asList(strings));
        for (String s : strings) {
            lengths.add(s.length());
        }
    }

    public boolean matchesExact(final String matchee) {
        return strings.contains(matchee);
    }

    public boolean matchesSuffix(final String matchee) {
        for (int length : lengths) {
            if (length > matchee.length()) {
                break;
            }
            if (strings.contains(matchee.substring(matchee.length() - length))) {
                return true;
            }
        }
        return false;
    }
}
