package com.fenvetra.ee.agent.util;

/**
 * Control-flow flags of the agent's services. Every field keeps its default (0 / false).
 */
public class ControlFlags {
    public static boolean ALT_FLOW;
    public static boolean active;
    public static int counter;
    public static boolean state;
}
