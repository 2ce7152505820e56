package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.poco;

/**
 * The name of one POCO naming scheme.
 */
class NamingSchemeSpec {
    String name;

    NamingSchemeSpec(String name) {
        this.name = name;
    }
}
