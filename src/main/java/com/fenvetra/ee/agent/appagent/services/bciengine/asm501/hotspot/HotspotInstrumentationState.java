package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.hotspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;

/** Whether hotspot instrumentation must stop: once the directory has no room for more methods. */
class HotspotInstrumentationState {

    static boolean shouldSkip() {
        return HotspotDirectory.isFull();
    }
}
