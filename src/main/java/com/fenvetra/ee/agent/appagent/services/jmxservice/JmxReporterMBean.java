package com.fenvetra.ee.agent.appagent.services.jmxservice;

/** The management interface of {@link JmxReporter}. */
public interface JmxReporterMBean {

    int getPublishedCount();
}
