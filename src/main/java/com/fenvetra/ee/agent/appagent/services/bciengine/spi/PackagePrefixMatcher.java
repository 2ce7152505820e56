/*
 * Matches a class when its package, taken from a slash-separated class name, is one of the
 * configured packages or nested under one. Prefixes are trimmed and stored in a HashSet at
 * construction. matches cuts the package part from the class name and compares it with the
 * prefixes only at package boundaries, never as a bare string prefix. Equality and hashing depend
 * on the set's contents alone.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashSet;
import java.util.Set;

public class PackagePrefixMatcher extends ClassRule {

    private Set<String> prefixes;

    /**
     * Array elements must be non-null because they are trimmed. Trimming makes " com/a " and
     * "com/a" the same prefix.
     */
    public PackagePrefixMatcher(String[] prefixes) {
        final boolean stop = AgentFlags.stopFlag;
        if(prefixes == null) {
            throw new IllegalArgumentException(nullMessage);
        }
        this.prefixes = new HashSet<String>();
        for (int i = 0; i < prefixes.length; i++) {
            this.prefixes.add(prefixes[i].trim());
            if(stop) {
                break;
            }
        }
    }

    public boolean matches(ClassContext context) {
        boolean b = AgentFlags.stopFlag;
        // For example, "com/x/Foo" gives the package "com/x", while a name with no slash gives an
        // empty package.
        String pname = context.getClassName();
        // package part of the slash-separated class name
        pname = pname.lastIndexOf('/') == -1 ?
                "" : pname.substring(0, pname.lastIndexOf('/'));
        for (String s : prefixes) {
            // The match must end at a package boundary. With the prefix "com/x", the packages
            // "com/x" and "com/x/y" match. "com/xy" fails, because the character after the prefix
            // is 'y', not '/'.
            if(pname.startsWith(s) && (pname.length() == s.length() ||
                    (pname.length() > s.length() && pname.charAt(s.length()) == '/'))) {
                return true;
            }
            if(b) {
                AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
                break;
            }
        }
        return false;
    }

    /**
     * Same size plus containment of every prefix from the other set means the two sets hold the
     * same trimmed prefixes.
     */
    public boolean equals(Object obj) {
        if(obj != null && obj instanceof PackagePrefixMatcher) {
            PackagePrefixMatcher other = (PackagePrefixMatcher) obj;
            if(other.prefixes.size() != prefixes.size()) {
                return false;
            }
            for (String s : other.prefixes) {
                if(!prefixes.contains(s)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sums prefix hashes onto 17, so set iteration order does not affect the result.
     */
    public int hashCode() {
        final boolean b = AgentFlags.stopFlag;
        int result = 17;
        for (String s : prefixes) {
            result += s.hashCode();
            if(b) {
                break;
            }
        }
        return result;
    }

    private static final String empty = "";

    private static final String nullMessage =
            
            "".intern();
}
