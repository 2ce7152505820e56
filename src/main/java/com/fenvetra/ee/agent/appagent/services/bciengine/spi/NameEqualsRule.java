/*
 * Class-structure rule that asks the target's type matcher whether the name equals a fixed string,
 * with matchesAlt delegating to matches. Construction fails with IllegalArgumentException on null,
 * so the stored name is never null.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class NameEqualsRule extends ClassStructureRule {
    private final String name;
    private static final String MESSAGE;

    public NameEqualsRule(final String s) {
        if (s == null) {
            throw new IllegalArgumentException(NameEqualsRule.MESSAGE);
        }
        this.name = s;
    }

    @Override
    public boolean matches(final ClassContext classContext, final ClassTarget target) {
        return target.getTypeMatcher().nameEquals(this.name);
    }

    @Override
    public boolean matchesAlt(final ClassContext classContext, final ClassTarget target) {
        return this.matches(classContext, target);
    }

    @Override
    public boolean equals(final Object o) {
        // NameEqualsRule and NameContainsRule are separate classes, so a contains rule and an
        // equals rule with the same name never compare equal here.
        return o != null && o instanceof NameEqualsRule && ((NameEqualsRule)o).name.equals(this.name);
    }

    @Override
    public int hashCode() {
        // For example, a name whose hashCode is 100 gives a hash of 729.
        return 629 + this.name.hashCode();
    }

    static {
        final char[] charArray = "".toCharArray();
        int n;
        for (int length = charArray.length, i = 0; length > i; charArray[i] = (char)(charArray[i] ^ n), ++i) {
            n = switch (i % 5) {
                case 0 -> 53;
                case 1 -> 88;
                case 2 -> 5;
                case 3 -> 123;
                default -> 68;
            };
        }
        MESSAGE = new String(charArray).intern();
    }
}
