package com.fenvetra.ee.agent.util;

/** A set of strings asked whether it holds a string or a prefix of it. */
public interface StringSearchable
{
    boolean matchesExact(String matchee);

    /** True when one of the strings is a prefix of the matchee. */
    boolean matchesPrefix(String matchee);
}
