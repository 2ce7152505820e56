package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Marks a rule that names the classes it applies to, so a class scan has nothing to look for. */
public interface ClassNameRule {
}
