/*
 * A stateless structure rule that accepts every class, shared through INSTANCE.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** The class-structure level of a rule set that does not constrain it. */
final class MatchAll extends ClassStructureRule {

    static final MatchAll INSTANCE = new MatchAll();

    public boolean matches(ClassContext classContext, ClassTarget target) {
        return true;
    }

    public boolean matchesAlt(ClassContext classContext, ClassTarget target) {
        return true;
    }

    public boolean equals(Object o) {
        // Any MatchAll equals any other, and the hash comes from the class, so even separately
        // created instances agree.
        return o instanceof MatchAll;
    }

    public int hashCode() {
        return MatchAll.class.hashCode();
    }

    public String toString() {
        return "*";
    }
}
