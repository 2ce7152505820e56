package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.LoggerFacade;

import java.util.Map;

/** Typed reads of a service's configuration properties. */
public class AgentOptions {

    private final Map<String, String> properties;

    public AgentOptions(Map<String, String> properties) {
        this.properties = properties;
    }

    /** The property as a boolean; an absent value gives the default, a value that is not a boolean is logged. */
    public boolean getBoolean(String key, boolean defaultValue, LoggerFacade log) {
        String value = properties == null ? null : properties.get(key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        if (value.equalsIgnoreCase(Boolean.TRUE.toString()) || value.equalsIgnoreCase(Boolean.FALSE.toString())) {
            return Boolean.parseBoolean(value);
        }
        if (log != null) {
            log.warn(key + '=' + value);
        }
        return defaultValue;
    }
}
