package com.fenvetra.ee.controller.api.dto;

/**
 * Which response-time percentiles are collected; part of the BT thresholds the controller sends.
 */
public class PercentileConfiguration implements SingularitySerializable {
    private static final long serialVersionUID = 1L;

    public static PercentileConfiguration getDefaultPercentileConfiguration() {
        return new PercentileConfiguration();
    }
}
