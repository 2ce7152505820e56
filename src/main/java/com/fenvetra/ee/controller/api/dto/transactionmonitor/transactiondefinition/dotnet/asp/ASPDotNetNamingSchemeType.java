package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp;

/**
 * The ways to name an ASP .NET transaction.
 */
public enum ASPDotNetNamingSchemeType {
    URI,
    ControllerAction
}
