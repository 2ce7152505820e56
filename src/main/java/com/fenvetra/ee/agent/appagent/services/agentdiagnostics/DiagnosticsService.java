package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

/** The agent's memory diagnostics as {@link DiagnosticsServiceLocator} hands them out; {@link AgentDiagnosticsService} is one. */
public interface DiagnosticsService {

    void start();
}
