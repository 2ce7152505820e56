package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Marks a class-structure rule whose point excludes the classes it matches instead of instrumenting them. */
public interface ExcludedRuleMarker {
}
