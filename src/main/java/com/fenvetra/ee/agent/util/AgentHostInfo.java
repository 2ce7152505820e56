package com.fenvetra.ee.agent.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Name and address of the host the agent runs on (the loopback address when the local host cannot be resolved). */
public final class AgentHostInfo
{
    private static InetAddress localHost;

    private AgentHostInfo() {
    }

    public static String getHostName() {
        return localHost().getHostName();
    }

    public static String getHostAddress() {
        return localHost().getHostAddress();
    }

    private static synchronized InetAddress localHost() {
        if (localHost == null) {
            try {
                localHost = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                localHost = InetAddress.getLoopbackAddress();
            }
        }
        return localHost;
    }
}
