package com.fenvetra.ee.controller.api.constants;

/**
 * The severity of an event the agent reports to the controller.
 */
public enum NotificationSeverity {
    INFO,
    WARN,
    ERROR
}
