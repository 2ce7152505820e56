/*
 * Process-wide switches and counters kept as plain public statics, neither volatile nor locked,
 * that any agent class may read or write.
 */
package com.fenvetra.ee.agent.util;

/**
 * Process-wide agent flags. Every field keeps its default (0 / false) unless the agent changes it at run time.
 */
public class AgentFlags {
    public static boolean active;
    public static int activityCount;
    public static int aspCount;
    public static int counter;
    public static int disabledFlag;
    public static boolean enabled;
    public static int exitFlag;
    public static boolean fallbackMode;
    public static boolean flag;
    public static boolean flowBreak;
    public static int flowCounter;
    public static boolean flowFlag;
    public static boolean flowStop;
    public static boolean flowToggle;
    /**
     * Read on entry by ClassFieldKey.toString, and flipped there on each call while guardToggle is
     * true.
     */
    public static boolean guardEnabled;
    public static int guardLevel;
    /**
     * While true, each ClassFieldKey.toString call inverts guardEnabled.
     */
    public static boolean guardToggle;
    public static boolean jmsFlag;
    public static boolean marker;
    public static int mode;
    public static int modeFlag;
    public static boolean pocoFlag;
    public static int remotingCount;
    public static boolean shortCircuit;
    public static boolean singlePass;
    public static boolean singlePassScan;
    public static boolean state;
    public static boolean stopFlag;
    public static boolean toggle;
    public static boolean toggleEnabled;
    public static boolean toggleFlag;
    public static boolean toggleState;
    public static boolean toggled;
}
