/*
 * Builds a four-level rule set that selects methods of classes implementing a given interface.
 * Each public constructor turns its method argument into a MethodSelectorRule and passes it to the
 * private constructor. That constructor sets the first and third levels to always match and puts
 * an InterfaceRule at the structure level.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.ArrayList;
import java.util.List;

/** The rule set of an IMPLEMENTS_INTERFACE point: methods of the classes that implement an interface. */
public class InterfaceMethodSpec extends RuleSet {

    public InterfaceMethodSpec(String interfaceName, StringMatch methodName) {
        // false leaves the parameter list free, so only the method name is checked.
        this(interfaceName, new MethodNameMatcher(methodName, false));
    }

    public InterfaceMethodSpec(String interfaceName, MethodSpec method) {
        this(interfaceName, new MethodNameMatcher(method, null));
    }

    public InterfaceMethodSpec(String interfaceName, List<MethodSpec> methods) {
        this(interfaceName, MethodNameMatcher.anyOf(methods, null));
    }

    /** Methods of any of these names. */
    public InterfaceMethodSpec(String interfaceName, String[] methodNames) {
        this(interfaceName, anyName(methodNames));
    }

    private InterfaceMethodSpec(String interfaceName, MethodSelectorRule methods) {
        super(new StringMatchRule(StringMatch.ALWAYS_MATCH), new InterfaceRule(interfaceName),
                new ClassMatchRule(StringMatch.ALWAYS_MATCH), methods);
    }

    /**
     * Folds the names from left to right: for {"get", "put"} the rule becomes OrRule(get, put). An
     * empty array leaves the rule null.
     */
    private static MethodSelectorRule anyName(String[] methodNames) {
        MethodSelectorRule rule = null;
        for (String name : methodNames) {
            rule = MethodSelectorRule.or(rule, new MethodNameMatcher(new StringMatch(StringMatchType.EQUALS, name), false));
        }
        return rule;
    }
}
