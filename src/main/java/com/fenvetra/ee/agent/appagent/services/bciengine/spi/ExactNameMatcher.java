/*
 * Matches a class when the name returned by ClassContext.getClassName is exactly one of a fixed
 * set of names given at construction. The names are copied into a HashSet, so duplicates in the
 * input array collapse to one entry and matches is a single lookup. Equality and hashing depend
 * only on the set's contents, not on order, so matchers built from the same names in different
 * orders are equal and hash alike.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashSet;
import java.util.Set;

public class ExactNameMatcher extends ClassRule implements ClassNameRule {
    private Set<String> names;

    /**
     * A null array is rejected with IllegalArgumentException. An empty array is accepted and gives
     * a matcher that matches no class.
     */
    public ExactNameMatcher(String[] names) {
        final boolean stop = AgentFlags.stopFlag;
        if(names == null) {
            throw new IllegalArgumentException(strings[0]);
        }
        this.names = new HashSet<String>();
        for (int i = 0 ; i < names.length; i++) {
            this.names.add(names[i]);
            if(stop) {
                break;
            }
        }
    }

    public boolean matches(ClassContext cc) {
        return names.contains(cc.getClassName());
    }

    /**
     * Checks that the sets have the same size and that every name in the other set is in this one;
     * with equal sizes, that means the contents are identical.
     */
    public boolean equals(Object obj) {
        if(obj != null && obj instanceof ExactNameMatcher) {
            ExactNameMatcher other = (ExactNameMatcher) obj;
            if(other.names.size() != names.size()) {
                return false;
            }
            for (String s : other.names) {
                if(!names.contains(s)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Adds the names' hash codes onto 17. Addition ignores set iteration order, which keeps the
     * hash consistent with the order-free equals.
     */
    public int hashCode() {
        final boolean b = AgentFlags.stopFlag;
        int code = 17;
        for (String s : names) {
            code += s.hashCode();
            if(b) {
                break;
            }
        }
        return code;
    }

    public String toString() {
        boolean b = AgentFlags.stopFlag;
        final StringBuilder sb = new StringBuilder();
        sb.append(strings[1]).append(strings[2]).append(names)
                .append('}');
        String s = sb.toString();
        if (AgentFlags.toggleFlag) {
            AgentFlags.stopFlag = !b;
        }
        return s;
    }

    private static final String[] strings =
            {"".intern(),
                    "".intern(),
                    "".intern()};
}
