package com.fenvetra.ee.agent.appagent.kernel.boot;

import com.fenvetra.ee.agent.appagent.kernel.spi.BootService;
import com.fenvetra.ee.agent.appagent.kernel.spi.BootServiceProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.JavaAgentCore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;

/** The boot state of the agent as the rest of the agent reads it; {@link JavaAgentBootExtension} holds it. */
public interface AgentBootHandle {

    JavaAgentCore getJavaAgent();

    BootServiceProvider getBootServiceProvider();

    TransactionMonitor getTransactionMonitor();

    BootService getServiceForName(String name);

    String getInstallDir();

    String getJavaAgentInstallDir();

    String getDefaultLogDirectory();

    boolean isJava18();

    boolean isDeadlockProneJVM();

    ClassLoader getJavaAgentClassLoader();

    boolean isInPreMain();

    boolean isRunningAtJVMInit();
}
