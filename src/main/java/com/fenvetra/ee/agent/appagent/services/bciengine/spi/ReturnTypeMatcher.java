/*
 * Builds a rule set for methods, of any class, chosen by name and return type. Every class level
 * always matches, so only the method selector decides.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/** The rule set of a RETURNS point: methods, of any class, that return a type. */
public class ReturnTypeMatcher extends RuleSet {

    public ReturnTypeMatcher(String returnType, StringMatch methodName) {
        this(new MethodNameMatcher(methodName, null, returnType));
    }

    public ReturnTypeMatcher(String returnType, MethodSpec method) {
        // A non-null returnType overrides any return type the spec itself names.
        this(new MethodNameMatcher(method, returnType));
    }

    public ReturnTypeMatcher(String returnType, List<MethodSpec> methods) {
        // With an empty list the selector is null.
        this(MethodNameMatcher.anyOf(methods, returnType));
    }

    private ReturnTypeMatcher(MethodSelectorRule methods) {
        super(new StringMatchRule(StringMatch.ALWAYS_MATCH), MatchAll.INSTANCE,
                new ClassMatchRule(StringMatch.ALWAYS_MATCH), methods);
    }
}
