/*
 * Builds a four-level rule set for methods, of any class, that take a parameter of a given type.
 * The constructors turn the method argument into a selector and pass it to the private
 * constructor. That constructor matches every class name and structure and puts an exact-equality
 * parameter-type rule at the third level.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.List;

/** The rule set of a HAS_METHOD_PARAMETER point: methods, of any class, that take a parameter of a type. */
public class ParameterMatcher extends RuleSet {

    public ParameterMatcher(String parameterType, StringMatch methodName) {
        // false leaves the parameter list unconstrained at the name level; the parameter type is
        // checked by the third level instead.
        this(parameterType, new MethodNameMatcher(methodName, false));
    }

    public ParameterMatcher(String parameterType, MethodSpec method) {
        this(parameterType, new MethodNameMatcher(method, null));
    }

    public ParameterMatcher(String parameterType, List<MethodSpec> methods) {
        this(parameterType, MethodNameMatcher.anyOf(methods, null));
    }

    private ParameterMatcher(String parameterType, MethodSelectorRule methods) {
        super(new StringMatchRule(StringMatch.ALWAYS_MATCH), MatchAll.INSTANCE,
                new ParameterTypeMatchRule(new StringMatch(StringMatchType.EQUALS, parameterType)), methods);
    }
}
