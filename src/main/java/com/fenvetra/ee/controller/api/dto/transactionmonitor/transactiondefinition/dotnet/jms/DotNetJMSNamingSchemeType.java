package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.jms;

/**
 * The ways to name a .NET JMS transaction.
 */
public enum DotNetJMSNamingSchemeType {
    DESTINATION_NAME
}
