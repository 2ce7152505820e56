/*
 * Pairs one service's property map with a rules list, holding both by reference. Changes made to
 * either through its owner show through the getters.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMatchRule;

import java.util.List;
import java.util.Map;

/** The configuration of one service: its properties, and the controller's POJO rules. */
public class ConfigData {

    private final Map<String, String> properties;
    /**
     * KernelConfigManager gives every service this same list object.
     */
    private final List<ClassMatchRule> rules;

    public ConfigData(Map<String, String> properties, List<ClassMatchRule> rules) {
        this.properties = properties;
        this.rules = rules;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public List<ClassMatchRule> getRules() {
        return rules;
    }
}
