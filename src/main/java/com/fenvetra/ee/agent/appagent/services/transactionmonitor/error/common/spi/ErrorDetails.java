package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/** What is known about an error beyond its type. */
public class ErrorDetails {
}
