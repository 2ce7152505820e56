package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.EngineLogWriter;
import com.fenvetra.ee.agent.appagent.services.bciengine.EngineServiceHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.util.spi.TaskExecutor;

/** The rule store of the log scanner run from the command line: each rule it learns is printed. */
class BciEngineAdapter extends EngineServiceHolder {

    BciEngineAdapter(EngineLogWriter logWriter, AgentLogger agentLogger, TaskExecutor executor) {
        super(logWriter != null ? logWriter : new EngineLogWriter(agentLogger), agentLogger, null);
    }

    public void addRule(ClassRule rule) {
        super.addRule(rule);
        System.out.println(rule);
    }
}
