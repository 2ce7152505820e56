package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.BootService;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;

/** The transaction monitor as a boot service: configured with the engine's configuration, then started with the engine. */
public interface TransactionMonitorService extends BootService {

    void init(ConfigData configData);

    void start(BciEngine engineService);
}
