/*
 * Class-structure rule that asks the target's type matcher whether the name contains a fixed
 * substring, and matchesAlt gives the same answer as matches. The substring must be non-null, and
 * equality and hash depend on it alone.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class NameContainsRule extends ClassStructureRule {
    private final String name;
    private static final String MESSAGE;
    
    public NameContainsRule(final String s) {
        super();
        // Rejecting null here keeps equals and hashCode from dereferencing a null name.
        if (s == null) {
            throw new IllegalArgumentException(NameContainsRule.MESSAGE);
        }
        this.name = s;
    }
    
    @Override
    public boolean matches(final ClassContext classContext, final ClassTarget target) {
        return target.getTypeMatcher().nameContains(this.name);
    }
    
    @Override
    public boolean matchesAlt(final ClassContext classContext, final ClassTarget target) {
        return this.matches(classContext, target);
    }
    
    @Override
    public boolean equals(final Object o) {
        // The instanceof check lets subclass instances compare equal when their names match.
        return o != null && o instanceof NameContainsRule && ((NameContainsRule)o).name.equals(this.name);
    }
    
    @Override
    public int hashCode() {
        // Adds 629 to the name hash, the same 17*37 base that the pattern rules use.
        return 629 + this.name.hashCode();
    }
    
    static {
        final char[] charArray = "".toCharArray();
        int n;
        for (int length = charArray.length, i = 0; length > i; charArray[i] = (char)(charArray[i] ^ n), ++i) {
            n = switch (i % 5) {
                case 0 -> 43;
                case 1 -> 83;
                case 2 -> 2;
                case 3 -> 127;
                default -> 93;
            };
        }
        MESSAGE = new String(charArray).intern();
    }
}
