package com.fenvetra.ee.agent.util;

/** A set of strings asked whether it holds a string or a suffix of it. */
public interface CollectionMatcher
{
    boolean matchesExact(String matchee);

    /** True when one of the strings is a suffix of the matchee. */
    boolean matchesSuffix(String matchee);
}
