package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Fourth level of a rule set: which methods of a matched class are instrumented. */
public abstract class MethodSelectorRule extends BaseRule {

    public abstract boolean matches(MemberDescriptor member);
}
