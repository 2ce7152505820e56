/*
 * Asks the manager's engine service to instrument the named classes as an agent task. A failure is
 * reported, not rethrown, so the task always ends normally.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.javaspecific.AgentTask;

/** Retransforms the classes marked while retransforming was off. */
class RetransformTask implements AgentTask {

    private final BciRetransformManager manager;
    private final String[] classNames;

    RetransformTask(BciRetransformManager manager, String[] classNames) {
        this.manager = manager;
        this.classNames = classNames;
    }

    public void run() {
        try {
            manager.engineService.instrumentClasses(classNames);
        } catch (RetransformFailureException e) {
            // The joined names identify the failed batch in the report.
            e.reportFailure(BciRetransformManager.getLogger(), String.join(",", classNames));
        }
    }
}
