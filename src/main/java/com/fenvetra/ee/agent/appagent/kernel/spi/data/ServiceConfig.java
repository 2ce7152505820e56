/*
 * Wraps one ConfigData by reference, so later changes to its maps show at once.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/** The current configuration of a service. */
public class ServiceConfig {

    private final ConfigData configData;

    public ServiceConfig(ConfigData configData) {
        this.configData = configData;
    }

    public ConfigData getConfigData() {
        return configData;
    }
}
