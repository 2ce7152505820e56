/*
 * Answers exact and prefix lookups over a fixed set of strings, stored as a trie of per-character
 * nodes. The constructor builds the trie once, and both lookups walk it from the root one
 * character of the matchee at a time.
 */
package com.fenvetra.ee.agent.util;

import java.util.HashMap;
import java.util.Map;

/**
 * String matching through a character trie: a lookup walks the matchee once, whatever the number of strings.
 */
public class TrieStringMatcher implements StringSearchable
{
    private final Node root = new Node();

    /**
     * Each string follows or creates a child per character, and its last node is marked terminal;
     * a duplicate only marks the same node again, and an empty string marks the root.
     */
    public TrieStringMatcher(final String[] strings) {
        for (String s : strings) {
            Node node = root;
            for (int i = 0; i < s.length(); i++) {
                node = node.children.computeIfAbsent(s.charAt(i), c -> new Node());
            }
            node.terminal = true;
        }
    }

    public boolean matchesExact(final String matchee) {
        Node node = root;
        for (int i = 0; node != null && i < matchee.length(); i++) {
            node = node.children.get(matchee.charAt(i));
        }
        // The walk ends on a missing child (null) or after the last character, so "ab" with only
        // "abc" stored ends on a non-terminal node and gives false.
        return node != null && node.terminal;
    }

    public boolean matchesPrefix(final String matchee) {
        Node node = root;
        for (int i = 0; node != null; i++) {
            // The check comes before each step, so the shortest stored prefix wins: with "com.a"
            // stored, "com.abc" is true after five characters, and an empty stored string matches
            // everything.
            if (node.terminal) {
                return true;
            }
            node = i < matchee.length() ? node.children.get(matchee.charAt(i)) : null;
        }
        return false;
    }

    private static final class Node
    {
        final Map<Character, Node> children = new HashMap<Character, Node>();
        boolean terminal;
    }
}
