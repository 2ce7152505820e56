package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A match rule for web requests, as the controller sends it; base of the ASP .NET rule.
 */
public class ServletMatchRule implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
}
