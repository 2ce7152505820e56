package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** First level of a rule set: a decision on the class's name and loader alone. */
public abstract class ClassRule extends BaseRule {

    public abstract boolean matches(ClassContext classContext);
}
