/*
 * Boot service that hands initialization and start-up to a TransactionMonitorService found in the
 * boot service provider under serviceName; initialize passes the configuration through and start
 * passes the BCI engine.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.BootService;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

public class TransactionMonitorStarter implements BootService
{
    /**
     * Looked up when an instance is constructed; serviceName is already set because class
     * initialization finishes before any constructor runs.
     */
    private TransactionMonitorService transactionMonitor = (TransactionMonitorService)JavaAgentBootExtension.getInstance().getBootServiceProvider().getService(serviceName);
    private static final String serviceName;

    /**
     * Computes serviceName once, at class initialization.
     */
    static
    {
        String s = "";

        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) chars[i] ^= (i % 5 == 0 ? '\007' : i % 5 == 1 ? '}' : i % 5 == 2 ? '=' : i % 5 == 3 ? '\006' : '%');
        serviceName = new String(chars).intern();
    }

    public TransactionMonitorStarter() throws Exception { }

    public void initialize(ConfigData configData)
    {
        // Passes the configuration through unchanged.
        this.transactionMonitor.init(configData);
    }

    public void start(BciEngine engineService)
    {
        this.transactionMonitor.start(engineService);
    }
}
