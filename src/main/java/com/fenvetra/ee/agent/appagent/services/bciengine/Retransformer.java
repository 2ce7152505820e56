package com.fenvetra.ee.agent.appagent.services.bciengine;

/** Retransforms loaded classes for the engine. */
public interface Retransformer {
}
