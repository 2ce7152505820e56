/*
 * Combines two MatchRule operands into a conjunction: matches calls the left operand's evaluate
 * and calls the right operand's evaluate only if the left one returns true. Each operand therefore
 * reports its own result, and a false left operand leaves the right one unevaluated and
 * unreported. Equality ignores operand order, and hashCode adds the two operand hashes, so swapped
 * pairs hash alike.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;

public class AndRule extends MatchRule {
    private MatchRule left;
    private MatchRule right;
    private static final String MESSAGE;
    
    public AndRule(final MatchRule left, final MatchRule right) {
        super();
        // Both operands are required because equals and hashCode dereference them without null
        // checks.
        if (left == null || right == null) {
            throw new IllegalArgumentException(AndRule.MESSAGE);
        }
        this.left = left;
        this.right = right;
    }
    
    @Override
    public boolean matches(final ClassContext classContext, final ClassTarget target, final MethodContext methodContext) {
        return this.left.evaluate(classContext, target, methodContext) && this.right.evaluate(classContext, target, methodContext);
    }
    
    @Override
    public boolean equals(final Object o) {
        return o != null && o instanceof AndRule && (((AndRule)o).left.equals(this.left) && ((AndRule)o).right.equals(this.right) || ((AndRule)o).left.equals(this.right) && ((AndRule)o).right.equals(this.left));
    }
    
    @Override
    public int hashCode() {
        final boolean toggle = AgentFlags.toggle;
        // The base 17*37 = 629 is added to the sum of the two hashes, so a left hash of 3 and a
        // right hash of 5 give 637 in either order, which keeps hashCode consistent with equals.
        final int n = 629 + this.left.hashCode() + this.right.hashCode();
        // When AgentFlags.enabled is set, each call inverts the shared AgentFlags.toggle, which
        // the parameter rules read to decide how many entries they scan.
        if (AgentFlags.enabled) {
            AgentFlags.toggle = !toggle;
        }
        return n;
    }
    
    static {
        // Builds MESSAGE by XOR-ing each char with a key that repeats every five positions (index
        // 7 uses 7 % 5 = 2, key 34), then interns the result.
        final char[] charArray = "".toCharArray();
        int n;
        for (int length = charArray.length, i = 0; length > i; charArray[i] = (char)(charArray[i] ^ n), ++i) {
            n = switch (i % 5) {
                case 0 -> 56;
                case 1 -> 73;
                case 2 -> 34;
                case 3 -> 112;
                default -> 37;
            };
        }
        MESSAGE = new String(charArray).intern();
    }
}
