/*
 * A class-level rule that passes a class when the class's type matcher accepts the held
 * StringMatch as a signature match; matches and matchesAlt always agree. Equality and hashing both
 * come from the StringMatch, so two filters over equal matches behave as the same key in sets and
 * maps.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class StringMatchFilter
extends ClassStructureRule {
    private StringMatch matcher;
    private static final String strings = "";

    public StringMatchFilter(StringMatch stringMatch) {
        this.matcher = stringMatch;
    }

    @Override
    public boolean matches(ClassContext classContext, ClassTarget classTarget) {
        // Always false when the target fell back to the no-op matcher.
        return classTarget.getTypeMatcher().matchesSignature(this.matcher);
    }

    @Override
    public boolean matchesAlt(ClassContext classContext, ClassTarget classTarget) {
        return this.matches(classContext, classTarget);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) return false;
        // Exact class comparison means an instance of a subclass never equals this one, even with
        // an equal matcher.
        if (this.getClass() != object.getClass()) {
            return false;
        }
        StringMatchFilter stringMatchFilter = (StringMatchFilter)object;
        if (this.matcher.equals(stringMatchFilter.matcher)) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // A null matcher, which the constructor accepts, makes this and equals throw
        // NullPointerException.
        return this.matcher.hashCode();
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(strings).append(this.matcher);
        return stringBuilder.toString();
    }
}
