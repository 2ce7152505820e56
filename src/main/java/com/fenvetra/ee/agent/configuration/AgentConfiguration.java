package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.util.LogAdapter;
import com.fenvetra.ee.util.javaspecific.scheduler.ExecutorWrapper;
import com.fenvetra.ee.util.javaspecific.scheduler.SchedulerFactory;
import com.fenvetra.ee.util.logging.LoggerFacade;
import com.fenvetra.ee.util.spi.RuntimeContext;
import com.fenvetra.ee.util.spi.TaskExecutor;
import org.apache.log4j.Logger;

/**
 * The agent's shared scheduling: one scheduler for the services' periodic and
 * background work, and the transformer's task pool, each a bounded pool of
 * daemon worker threads, created on first use.
 */
public final class AgentConfiguration
{
    private static final int SCHEDULER_THREADS = 2;

    private static ExecutorWrapper agentExecutor;

    private static ExecutorWrapper taskPool;

    private static ConfigStore configStore;

    private AgentConfiguration()
    {
    }

    /** The scheduler, which is both a RuntimeContext and a TaskExecutor. */
    public static synchronized ExecutorWrapper getAgentExecutor()
    {
        if (agentExecutor == null)
            agentExecutor = SchedulerFactory.newExecutor(SCHEDULER_THREADS, new LogAdapter(Logger.getLogger(AgentConfiguration.class)));
        return agentExecutor;
    }

    public static RuntimeContext getScheduler()
    {
        return getAgentExecutor();
    }

    public static RuntimeContext getRuntimeContext()
    {
        return getAgentExecutor();
    }

    /** Creates the task pool with the given number of threads, unless it exists. */
    public static synchronized void initTaskPool(int threads, LoggerFacade logger)
    {
        if (taskPool == null)
            taskPool = SchedulerFactory.newExecutor(threads, logger);
    }

    /** The task pool, or null before initTaskPool and after ConfigStore.release. */
    public static synchronized TaskExecutor getTaskPool()
    {
        return taskPool;
    }

    public static synchronized ConfigStore getConfigStore()
    {
        if (configStore == null)
            configStore = new ConfigStore();
        return configStore;
    }

    /** Stops the task pool; the next initTaskPool creates a new one. */
    static synchronized void releaseTaskPool()
    {
        if (taskPool != null)
        {
            taskPool.shutdown();
            taskPool = null;
        }
    }
}
