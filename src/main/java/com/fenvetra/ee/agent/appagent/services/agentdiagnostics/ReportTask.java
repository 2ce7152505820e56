package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.util.javaspecific.AgentTask;
import org.apache.log4j.Logger;

import java.util.Map;

/**
 * Runs every minute for the diagnostics service: logs the names of the objects it tracks and sets its tracked count
 * to the number it still holds, since objects that were collected leave the maps without counting down.
 */
class ReportTask implements AgentTask {

    private static final Logger LOG = Logger.getLogger(ReportTask.class);

    private final AgentDiagnosticsService service;

    ReportTask(AgentDiagnosticsService service) {
        this.service = service;
    }

    public void run() {
        Map objects = AgentDiagnosticsService.getObjectNames();
        Map instances = AgentDiagnosticsService.getInstanceNames();
        Map members = AgentDiagnosticsService.getMemberNames(service);
        AgentDiagnosticsService.getTrackedCount().set(objects.size() + instances.size() + members.size());
        LOG.info("tracked objects " + objects.values() + ", instances " + instances.values() + ", members " + members.values());
    }
}
