/*
 * Selects methods whose name and descriptor pair appears in a fixed set of MethodKey values.
 * matches wraps the candidate's name and descriptor in a new MethodKey and looks that key up in
 * the set, so the result depends on MethodKey's own equality. equals and hashCode compare set
 * contents without regard to order.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionUtils;

import java.util.Set;

public class MethodSetMatcher extends MethodSelectorRule {

    private Set<MethodKey> methods;

    /**
     * Rejects a null array; the conversion of the array to a set is left to CollectionUtils.toSet.
     */
    public MethodSetMatcher(MethodKey[] methods) {
        if(methods == null) {
            throw new IllegalArgumentException(strings[2]);
        }
        this.methods = CollectionUtils.toSet(methods);
    }

    /**
     * Builds a new key on every call so the member can be found by value rather than by identity.
     */
    public boolean matches(MemberDescriptor m) {
        return methods.contains(new MethodKey(m.getName(), m.getDescriptor()));
    }

    /**
     * Equal sizes plus containment of every key from the other set means the two sets hold the
     * same keys.
     */
    public boolean equals(Object obj) {
        if(obj != null && obj instanceof MethodSetMatcher) {
            MethodSetMatcher other = (MethodSetMatcher) obj;
            if(other.methods.size() != methods.size()) {
                return false;
            }
            for (MethodKey m : other.methods) {
                if(!methods.contains(m)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sums key hashes onto 17, so reordering the set does not change the result.
     */
    public int hashCode() {
        int flag = AgentFlags.counter;
        int code = 17;
        for (MethodKey m : methods) {
            code += m.hashCode();
            if (flag != 0) {
                break;
            }
        }
        return code;
    }

    public String toString() {
        int flag = AgentFlags.counter;
        final StringBuilder sb = new StringBuilder();
        sb.append(strings[0]).append(strings[1]).append(methods)
                .append('}');
        String s = sb.toString();
        if (flag != 0) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
        return s;
    }

    private static final String[] strings =
            {"".intern(),
                    "".intern(),
                    "".intern()};

}
