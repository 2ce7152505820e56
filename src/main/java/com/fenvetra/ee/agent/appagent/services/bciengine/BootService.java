package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;

/** A service the engine starts itself when no other part of the agent does. */
public interface BootService {

    void initialize(ConfigData config);

    void start(BciEngine engine);
}
