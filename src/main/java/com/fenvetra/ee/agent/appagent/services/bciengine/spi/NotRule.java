/*
 * Inverts another class rule: a class matches exactly when the wrapped rule does not match it.
 * Equality and hashing delegate to the wrapped rule, so two NotRules around equal rules are equal
 * and share a hash.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class NotRule extends ClassRule {
    private final ClassRule inner;

    public NotRule(ClassRule inner) {
        this.inner = inner;
    }

    public boolean matches(ClassContext context) {
        return !inner.matches(context);
    }

    /**
     * The exact getClass comparison means an instance of a subclass is never equal to a plain
     * NotRule.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotRule notRule = (NotRule) o;

        // Two null inner rules count as equal; a null on only one side makes the rules unequal.
        if (inner != null ? !inner.equals(notRule.inner) :
                notRule.inner != null) return false;

        return true;
    }

    public int hashCode() {
        return inner != null ? inner.hashCode() : 0;
    }

	public String toString()
	{
		return prefix + inner + "";
	}
	
    private static final String prefix =
            
            "".intern();
}
