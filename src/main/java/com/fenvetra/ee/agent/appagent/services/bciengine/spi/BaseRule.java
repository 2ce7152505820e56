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

    /** Would write the rule's decision to the reporter of a traced class; no class is traced, so it writes nothing. */
    protected void reportResult(boolean matched, BaseRule rule, AgentLogger reporter) {
    }
}
