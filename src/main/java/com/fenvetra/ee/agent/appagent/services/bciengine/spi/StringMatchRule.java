/*
 * A class rule that accepts a class when the configured StringMatch accepts its name from
 * ClassContext.getClassName; matchString does the actual matching. Equality compares the
 * StringMatch values, and the hash is 37 * 17 plus the match's hash.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class StringMatchRule extends ClassRule {

    private StringMatch match;

    /**
     * No null check is made here, so the match must be non-null before matches, equals or hashCode
     * is called.
     */
    public StringMatchRule(StringMatch match) {
        this.match = match;
    }

    public boolean matches(ClassContext cc) {
        return match.matchString(cc.getClassName());
    }

    public boolean equals(Object obj) {
        if(obj != null && obj instanceof StringMatchRule) {
            StringMatchRule other = (StringMatchRule) obj;
            return other.match.equals(this.match);
        }
        return false;
    }

    /**
     * Equals 629 plus the match's hash, so rules with equal matches hash alike.
     */
    public int hashCode() {
        return 37 * 17 + match.hashCode();
    }

    public String toString() {
        return prefix+match;
    }

    private static final String prefix = "".intern();
}
