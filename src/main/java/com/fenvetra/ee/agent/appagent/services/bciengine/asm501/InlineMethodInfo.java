package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;

import java.util.Collection;

/** What the engine knows of a method it inlines code into: the points whose rules matched it and their owner class. */
public class InlineMethodInfo {

    private final Collection<InstrumentationPoint> matchRules;
    private final String matchOwner;

    public InlineMethodInfo(Collection<InstrumentationPoint> matchRules, String matchOwner) {
        this.matchRules = matchRules;
        this.matchOwner = matchOwner;
    }

    public Collection<InstrumentationPoint> getMatchRules() {
        return matchRules;
    }

    /** The class the matching rules were written for (a supertype when the method is inherited). */
    public String getMatchOwner() {
        return matchOwner;
    }
}
