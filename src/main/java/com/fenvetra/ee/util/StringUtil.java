package com.fenvetra.ee.util;

import java.util.Properties;

/** Access to the properties the agent runs with (the JVM's system properties). */
public class StringUtil {

    public static Properties getProperties() {
        return System.getProperties();
    }

    public static Properties defaultProperties() {
        return getProperties();
    }

    /** The property's value, or null when it is not set. An empty name is a key that nothing holds. */
    public static String getProperty(String key) {
        return getProperties().getProperty(key);
    }
}
