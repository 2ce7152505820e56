package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.hotspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.INonBootThreadCPUGetter;

/**
 * The values one timed call keeps between its entry and its exit when {@link HotspotInlineTransformerTemplate}
 * runs as an interceptor (inlined, they are locals of the instrumented method).
 */
class MethodFrame {

    BootHotspotData bootHotspotData;
    int stackPtr;
    short[] stack;
    int[] runData;
    int startTime;
    long txnStartTime;
    INonBootThreadCPUGetter cpuGetter;
    boolean collectCPU;

    /** The template whose call the frame belongs to; the frame does not keep it. */
    MethodFrame(HotspotInlineTransformerTemplate owner) {
    }
}
