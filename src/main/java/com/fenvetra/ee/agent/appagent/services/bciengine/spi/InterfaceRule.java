/*
 * Matches a class when its TypeMatcher reports that it implements the interface, using the
 * interface name in dotted form.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Matches classes that implement an interface, directly or through a supertype. */
class InterfaceRule extends ClassStructureRule {

    private final String interfaceName;

    InterfaceRule(String interfaceName) {
        // Accepts internal names as well: java/util/List becomes java.util.List, so both spellings
        // give equal rules with the same hash.
        this.interfaceName = interfaceName.replace('/', '.');
    }

    public boolean matches(ClassContext classContext, ClassTarget target) {
        return target.getTypeMatcher().matchesInterface(interfaceName);
    }

    public boolean matchesAlt(ClassContext classContext, ClassTarget target) {
        // The interface test has no alternate form, so both paths give the same answer.
        return matches(classContext, target);
    }

    public boolean equals(Object o) {
        return o instanceof InterfaceRule && ((InterfaceRule) o).interfaceName.equals(interfaceName);
    }

    public int hashCode() {
        return interfaceName.hashCode();
    }

    public String toString() {
        return interfaceName;
    }
}
