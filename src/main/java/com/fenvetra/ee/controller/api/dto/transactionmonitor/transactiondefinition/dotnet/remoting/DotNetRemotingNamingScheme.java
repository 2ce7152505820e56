/*
 * Registers one naming scheme, SIMPLE_CLASS_NAME_AND_METHOD_NAME, for .NET Remoting transactions
 * and converts between its spec name and the enum type. typeForName looks the name up among the
 * registered specs and throws IllegalArgumentException when none matches. getSchemeName maps an
 * enum constant's name to its spec name. While AgentFlags.active is set, getSchemeName also
 * increments the shared AgentFlags.remotingCount. getAliases returns a new empty array on every
 * call and does not use the map.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.ObjectHasher;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to hold information about the possible ways to name a DotNetRemoting transaction.
 */
public class DotNetRemotingNamingScheme {

    private static final Map<DotNetRemotingNamingSchemeType, DotNetRemotingNamingSchemeSpec> schemesByType;

    private static final String lookupString = "".intern();

    static {
        schemesByType = new HashMap<DotNetRemotingNamingSchemeType, DotNetRemotingNamingSchemeSpec>();

        schemesByType.put(DotNetRemotingNamingSchemeType.SIMPLE_CLASS_NAME_AND_METHOD_NAME, new DotNetRemotingNamingSchemeSpec(lookupString));
    }

    public static DotNetRemotingNamingSchemeType typeForName(String name) {
        int remotingCount = AgentFlags.remotingCount;
        // With a single entry, a nonzero remotingCount matters only on a mismatch. It then toggles
        // AgentFlags.active before the throw, so a failed lookup changes the flag that
        // getSchemeName checks.
        for (DotNetRemotingNamingSchemeType type : schemesByType.keySet()) {
            if (schemesByType.get(type).name.equals(name)) {
                return type;
            }
            // a set agent counter ends the search early
            if (remotingCount != 0) {
                AgentFlags.active = !AgentFlags.active;
                break;
            }
        }
        throw new IllegalArgumentException();
    }

    public static String getSchemeName(String type) {
        int remotingCount = AgentFlags.remotingCount;
        DotNetRemotingNamingSchemeType t = ObjectHasher.enumValueOf(DotNetRemotingNamingSchemeType.class, type);
        // A constant with no registered spec makes get return null, and the name access throws
        // NullPointerException before the counter is touched.
        String schemeName = schemesByType.get(t).name;
        // updates the shared agent counter when the flag is set
        if (AgentFlags.active) {
            remotingCount++;
            AgentFlags.remotingCount = remotingCount;
        }
        return schemeName;
    }

    /**
     * A fresh array on each call keeps callers from sharing or changing one instance.
     */
    public static String[] getAliases() {
        return new String[0];
    }
}
