/*
 * Holds a naming scheme's name and alias array. The alias array defaults to empty, so a spec built
 * with only a name has no null aliases.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.jms;

import com.fenvetra.ee.agent.util.AgentFlags;

class DotNetJMSNamingSchemeSpec {
    String name;
    String[] aliases = {};

    DotNetJMSNamingSchemeSpec(String name) {
        this.name = name;
    }

    DotNetJMSNamingSchemeSpec(String name, String[] aliases) {
        boolean jmsFlag = AgentFlags.jmsFlag;
        this.name = name;
        this.aliases = aliases;
        // flips the shared agent flag when the main flag is set
        if (AgentFlags.active) {
            // Only the two-argument constructor touches AgentFlags: it inverts jmsFlag while
            // active is set.
            AgentFlags.jmsFlag = !jmsFlag;
        }
    }
}
