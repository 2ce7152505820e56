package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Map;

/** The configuration of one service: its properties. */
public class ConfigData {

    private final Map<String, String> properties;

    public ConfigData(Map<String, String> properties) {
        this.properties = properties;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
