package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;

import java.util.List;

/** A source of instrumentation points, such as an interceptor file. */
public interface RuleSource {

    List<InstrumentationPoint> getRules();
}
