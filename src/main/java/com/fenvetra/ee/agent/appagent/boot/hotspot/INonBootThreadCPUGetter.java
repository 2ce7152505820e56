package com.fenvetra.ee.agent.appagent.boot.hotspot;

/** Gives the CPU time of the current thread to the hotspot timing code. */
public interface INonBootThreadCPUGetter {

    long getCPUTimeForCurrentThread();
}
