package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Set;

/** The source of the engine's instrumentation points. */
public interface RuleProvider {

    Set<InstrumentationPoint> getInstrumentationPoints();
}
