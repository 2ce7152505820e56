/*
 * Wraps a StringMatch so that it can be compared by value. Equality delegates to
 * StringMatch.equals, and the hash is computed by ObjectHasher over the match. The constructor
 * builds a new StringMatch with the same match type and the pattern passed through String.replace,
 * so later changes to the caller's StringMatch object do not reach the holder.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.ObjectHasher;

public class StringMatchHolder {
    private StringMatch match;

    /**
     * The argument and its pattern must be non-null, because both are dereferenced while the copy
     * is built.
     */
    public StringMatchHolder(StringMatch m) {
        this.match = new StringMatch(m.getMatchType(),
                m.getMatchPattern().replace("", ""));
    }

    public StringMatch getMatch() {
        return match;
    }

    /**
     * No separate null check is needed, because instanceof is false for null.
     */
    public boolean equals(Object obj) {
        if(obj instanceof StringMatchHolder) {
            StringMatchHolder other = (StringMatchHolder) obj;
            return this.match.equals(other.getMatch());
        }
        return false;
    }

    public int hashCode() {
        return ObjectHasher.hash(this.match);
    }

    public String toString() {
        return prefix+match;
    }

    private static final String prefix = "".intern();
}
