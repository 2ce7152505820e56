package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Fourth level of a rule set: which methods of a matched class are instrumented. */
public abstract class MethodSelectorRule extends BaseRule {

    public abstract boolean matches(MemberDescriptor member);

    /** The rule so far or-ed with the next one (the next alone when there is none yet); earlier rules stay on the left. */
    static MethodSelectorRule or(MethodSelectorRule rule, MethodSelectorRule next) {
        return rule == null ? next : new OrRule(rule, next);
    }
}
