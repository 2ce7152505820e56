/*
 * Combines two method selectors so that a method is selected when either one selects it. Both
 * operands must be non-null at construction. Because || short-circuits, the right rule is
 * consulted only when the left rule rejects the method.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;

public class OrRule extends MethodSelectorRule {
    private MethodSelectorRule left, right;

    public OrRule(MethodSelectorRule left, MethodSelectorRule right) {
        if(left == null || right == null) {
            throw new IllegalArgumentException(nullMessage);
        }
        this.left = left;
        this.right = right;
    }

    public boolean matches(MemberDescriptor m) {
        return left.matches(m) || right.matches(m);
    }

    /**
     * Order-insensitive: both the same-order pairing and the swapped pairing are tried, so Or(a,
     * b) equals Or(b, a).
     */
    public boolean equals(Object obj) {
        if(obj != null && obj instanceof OrRule) {
            OrRule other = (OrRule) obj;
            return (other.left.equals(this.left) && other.right.equals(this.right)) || (other.left.equals(this.right) && other.right.equals(this.left));
        }
        return false;
    }

    /**
     * Adding both operand hashes onto 17 gives the same value for swapped operands, as the
     * symmetric equals requires; for example, hashes 5 and 9 give 31 in either order.
     */
    public int hashCode() {
        int flag = AgentFlags.counter;
        int result = 17;
        result += left.hashCode();
        result += right.hashCode();
        if(AgentFlags.toggleFlag) {
            flag++;
            AgentFlags.counter = flag;
        }
        return result;
    }

    private static final String nullMessage =
            
            
            "".intern();
}
