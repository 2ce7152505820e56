package com.fenvetra.ee.agent.appagent.services.bciengine.init;

/** A superclass of the engine's own, that its self-test instruments. */
public abstract class ASuperClass {
}
