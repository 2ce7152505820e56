/*
 * Selects exactly one method, identified by a MethodKey holding a name and a descriptor. matches
 * wraps the candidate member's name and descriptor in a new MethodKey and compares it with the
 * stored key. equals and hashCode delegate to that key, so two rules built from equal keys are
 * equal.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class SingleMethodRule extends MethodSelectorRule {

    private MethodKey method;

    /**
     * A null key is rejected here, so the other methods can use the key without checking for null.
     */
    public SingleMethodRule(MethodKey method) {
        if(method == null) {
            throw new IllegalArgumentException(strings[0]);
        }
        this.method = method;
    }

    public boolean matches(MemberDescriptor m) {
        // The stored key is the receiver, so the comparison follows MethodKey's equality for the
        // name and descriptor pair.
        return method.equals(new MethodKey(m.getName(), m.getDescriptor()));
    }

    public boolean equals(Object obj) {
        if(obj != null && obj instanceof SingleMethodRule) {
            SingleMethodRule other = (SingleMethodRule) obj;
            return other.method.equals(this.method);
        }
        return false;
    }

    public int hashCode() {
        return method.hashCode();
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(strings[1]).append(method);
        return builder.toString();
    }

    private static final String[] strings =
            {"".intern(),
                    "".intern()};
}
