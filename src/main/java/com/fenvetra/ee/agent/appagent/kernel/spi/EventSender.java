package com.fenvetra.ee.agent.appagent.kernel.spi;

/** One agent event on its way to the controller. */
public interface EventSender {

    void send();
}
