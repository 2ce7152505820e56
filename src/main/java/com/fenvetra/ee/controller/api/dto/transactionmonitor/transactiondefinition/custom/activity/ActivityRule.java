package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A rule of custom activity matching, as the controller sends it in activity match conditions.
 */
public class ActivityRule implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
}
