package com.fenvetra.ee.agent.util;

/** Takes the objects that {@link PeriodicInstanceManager} finds in the configured static fields. */
public interface InstanceListener {

    void trackMember(Object object, String declaringType, String field);
}
