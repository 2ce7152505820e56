package com.fenvetra.ee.controller.api.constants;

/**
 * Which figure of a metric value is read (MetricValue.getTypedValue).
 */
public enum FunctionType {
    Sum,
    Current,
    Count,
    GroupCount,
    Min,
    Max
}
