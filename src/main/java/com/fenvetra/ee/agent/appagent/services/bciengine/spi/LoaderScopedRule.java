package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Marks a method-context rule that applies only to classes of the bootstrap loader. */
public interface LoaderScopedRule {
}
