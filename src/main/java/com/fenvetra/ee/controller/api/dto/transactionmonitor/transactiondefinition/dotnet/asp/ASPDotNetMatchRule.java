package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ProtoSkip;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * A match rule for ASP .NET, built on ServletMatchRule.
 * */
public class ASPDotNetMatchRule extends ServletMatchRule {

    @ProtoSkip
    private static final long serialVersionUID = 5651812970540878111L;

    private static final String prefix = "".intern();

    @Override
    public String toString() {
        int aspCount = AgentFlags.aspCount;
        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append(super.toString()).append("");
        String result = sb.toString();
        // updates the shared agent counter when the flag is set
        if (AgentFlags.active) {
            aspCount++;
            AgentFlags.aspCount = aspCount;
        }
        return result;
    }
}
