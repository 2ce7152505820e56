package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.ObjectHasher;
import com.fenvetra.ee.util.collections.ObjectEquality;

/**
 * A pattern and the way it is compared with a name (class, method, package, ...): the controller's name filter,
 * also used by the engine's rules.
 */
public class StringMatch implements SingularitySerializable {
    private static final long serialVersionUID = 1L;

    /** Matches every name: the empty prefix. */
    public static final StringMatch ALWAYS_MATCH = new StringMatch(StringMatchType.STARTSWITH, "");

    private final StringMatchType matchType;
    private final String matchPattern;

    public StringMatch(StringMatchType matchType, String matchPattern) {
        this.matchType = matchType;
        this.matchPattern = matchPattern;
    }

    public StringMatchType getMatchType() {
        return matchType;
    }

    public String getMatchPattern() {
        return matchPattern;
    }

    /** True if the value matches the pattern; a null value or pattern matches nothing. */
    public boolean matchString(String value) {
        if (value == null || matchPattern == null) {
            return false;
        }
        return switch (matchType) {
            case EQUALS -> value.equals(matchPattern);
            case STARTSWITH -> value.startsWith(matchPattern);
            case ENDSWITH -> value.endsWith(matchPattern);
            case CONTAINS -> value.contains(matchPattern);
        };
    }

    public StringMatch deepCopy() {
        return new StringMatch(matchType, matchPattern);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StringMatch)) {
            return false;
        }
        StringMatch other = (StringMatch) o;
        return matchType == other.matchType && ObjectEquality.areEqual(matchPattern, other.matchPattern);
    }

    @Override
    public int hashCode() {
        return 31 * ObjectHasher.hash(matchType) + ObjectHasher.hash(matchPattern);
    }

    @Override
    public String toString() {
        return matchType + " " + matchPattern;
    }
}
