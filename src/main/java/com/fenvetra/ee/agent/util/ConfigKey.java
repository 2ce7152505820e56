/*
 * Immutable pair of a service name and a property name, compared by value.
 */
package com.fenvetra.ee.agent.util;

/** A configuration property by service and name; equal keys find the same listeners. */
class ConfigKey {

    final String serviceName;
    final String propertyName;

    ConfigKey(String serviceName, String propertyName) {
        this.serviceName = serviceName;
        this.propertyName = propertyName;
    }

    @Override
    public boolean equals(Object other) {
        // Both names must be non-null, because equals and hashCode call methods on them and a null
        // name throws NullPointerException.
        return other instanceof ConfigKey && serviceName.equals(((ConfigKey) other).serviceName)
                && propertyName.equals(((ConfigKey) other).propertyName);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: keys with the same two names always hash the same.
        return 31 * serviceName.hashCode() + propertyName.hashCode();
    }

    @Override
    public String toString() {
        return serviceName + '/' + propertyName;
    }
}
