package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * How a request threshold decides that a request is slow.
 */
public enum ThresholdEvaluationType {
    STANDARD_DEVIATION
}
