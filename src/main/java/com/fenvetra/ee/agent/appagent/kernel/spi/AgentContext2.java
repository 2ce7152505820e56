/*
 * Adds what class-rewriting services need: the JVM's instrumentation, shared services, directories
 * and the event context.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.instrument.Instrumentation;

/** The context of services that rewrite classes. */
public interface AgentContext2 extends AgentContext {

    Instrumentation getInstrumentation();

    ServiceLocator getServiceLocator();

    String getBaseDirectory();

    String getDirectoryName();

    EventContext getEventContext();
}
