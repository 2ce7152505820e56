package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.kernel.KernelServices;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentBootTest {

    @Test
    void premainStartsTheKernelAndItsServices() throws Exception {
        AgentUnderTest.start();
        assertTrue(JavaAgentBootExtension.isInitialized());
        assertFalse(AgentEntryPoint.isInPreMain());
        // the kernel is loaded apart from the application, by the agent class loader
        assertTrue(JavaAgentBootExtension.getInstance().getJavaAgentClassLoader() instanceof IAgentClassLoader);
        assertEquals(AgentUnderTest.logsDir().getPath(),
                JavaAgentBootExtension.getInstance().getJavaAgent().getKernel().getLogsDir());

        Logger log = Logger.getLogger(AgentBootTest.class);
        assertTrue(KernelServices.getBootService(JmxService.class.getName(), log) instanceof JmxService);
        // the monitor service is asked for under a blank name, which no running service of that type holds
        assertNull(KernelServices.getMonitorService(log));

        String agentLog = new String(Files.readAllBytes(new File(AgentUnderTest.logsDir(), "agent.log").toPath()));
        assertTrue(agentLog.contains("kernel started"));
        // the engine read the interceptor file the agent argument names
        assertTrue(agentLog.contains(AgentUnderTest.interceptorFile().toString()));
    }
}
