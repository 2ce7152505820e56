package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;

import java.util.Set;

/** What a scan found for a class: the binding name it was recorded under, or the points that instrument it. */
class ClassMatchResult {

    private final String bindingName;
    private final Set<InstrumentationPoint> points;

    ClassMatchResult(String bindingName) {
        this.bindingName = bindingName;
        this.points = null;
    }

    ClassMatchResult(Set<InstrumentationPoint> points) {
        this.bindingName = null;
        this.points = points;
    }

    boolean hasBindingName() {
        return bindingName != null;
    }

    String getBindingName() {
        return bindingName;
    }

    Set<InstrumentationPoint> getPoints() {
        return points;
    }
}
