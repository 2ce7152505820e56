package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting;

/**
 * The name of one .NET Remoting naming scheme.
 */
class DotNetRemotingNamingSchemeSpec {
    String name;

    DotNetRemotingNamingSchemeSpec(String name) {
        this.name = name;
    }
}
