package com.fenvetra.ee.agent.appagent.kernel.spi;

/** An agent event ready to be reported to the controller. */
public interface EventReporter {

    void report();
}
