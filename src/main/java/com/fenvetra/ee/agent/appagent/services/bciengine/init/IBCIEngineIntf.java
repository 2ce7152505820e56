package com.fenvetra.ee.agent.appagent.services.bciengine.init;

/** An interface of the engine's own, that its self-test instruments. */
public interface IBCIEngineIntf {
}
