package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.DiagnosticsState;

/** Whether the objects held in configured static fields are looked up: while the diagnostics service is active. */
public class ObjectMonitorConfig {

    public static boolean isEnabled() {
        return DiagnosticsState.isActive();
    }
}
