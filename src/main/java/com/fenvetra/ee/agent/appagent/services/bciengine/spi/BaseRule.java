package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentLogger;

/** Common base of the engine's match rules: loading what a rule needs, and reporting what it decided. */
public abstract class BaseRule {

    /** Loads the classes the rule depends on, so that matching a class never loads one. */
    public void load() throws ClassNotFoundException {
    }

    protected String describe() {
        return getClass().getSimpleName();
    }

    /** Writes the rule's decision to the reporter of a traced class; classes that are not traced have none. */
    protected void reportResult(boolean matched, BaseRule rule, AgentLogger reporter) {
        if (reporter != null) {
            reporter.writeDebugLine(rule.describe() + ' ' + rule + ' ' + matched);
        }
    }
}
