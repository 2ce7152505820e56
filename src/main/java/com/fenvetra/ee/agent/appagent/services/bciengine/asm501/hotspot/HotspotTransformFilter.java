package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.hotspot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;

import java.util.Collection;

/** Chooses the methods that get hotspot timing: those that instrumentation rules matched, outside the timing code. */
class HotspotTransformFilter {

    private static final String OWN_PACKAGE = HotspotTransformFilter.class.getPackage().getName();

    static boolean shouldTransformationOccur(ClassLoader loader, String internalName,
            Collection<InstrumentationPoint> matchRules, String matchOwner, String className, String methodName,
            String methodDesc) {
        return matchRules != null && !matchRules.isEmpty()
                && !className.startsWith(OWN_PACKAGE);
    }
}
