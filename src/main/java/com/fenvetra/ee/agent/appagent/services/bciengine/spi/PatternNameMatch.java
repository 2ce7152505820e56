/*
 * Matches a member by exact name. It passes when the configured name equals either the external or
 * the internal form of the member's name, as converted by NameVariants.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.NameVariants;

public class PatternNameMatch
extends MatchRule
{
    private final String name;
    private static final String[] strings = new String[] {"", ""};

    public PatternNameMatch(String name) {
        // Rejecting null here lets equals, hashCode and toString use the name without further
        // checks.
        if (name == null) {
            throw new IllegalArgumentException(strings[0]);
        }
        this.name = name;
    }

    @Override
    public boolean matches(ClassContext classContext, ClassTarget classTarget, MethodContext methodContext) {
        String memberName = methodContext.getName();
        return this.name.equals(NameVariants.toExternalName(memberName)) || this.name.equals(NameVariants.toInternalName(memberName));
    }

    public boolean equals(Object object) {
        if (object == null) return false;
        if (!(object instanceof PatternNameMatch)) return false;
        return ((PatternNameMatch)object).name.equals(this.name);
    }

    public int hashCode() {
        // A fixed seed of 17 × 37 plus the name's hash, so equal names give equal hashes,
        // consistent with equals.
        return 37 * 17 + this.name.hashCode();
    }

    public String toString() {
        return strings[1].concat(this.name);
    }
}
