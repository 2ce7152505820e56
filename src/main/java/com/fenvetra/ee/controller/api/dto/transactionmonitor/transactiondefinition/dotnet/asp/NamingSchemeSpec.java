package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp;

/**
 * The name and aliases of one ASP .NET naming scheme.
 */
class NamingSchemeSpec {
    String name;
    String[] aliases;

    NamingSchemeSpec(String name, String[] aliases) {
        this.name = name;
        this.aliases = aliases;
    }
}
