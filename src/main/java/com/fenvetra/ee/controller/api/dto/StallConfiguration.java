package com.fenvetra.ee.controller.api.dto;

/**
 * When a business transaction counts as stalled; part of the BT thresholds the controller sends.
 */
public class StallConfiguration implements SingularitySerializable {
    private static final long serialVersionUID = 1L;

    public static StallConfiguration getDefaultStallConfiguration() {
        return new StallConfiguration();
    }
}
