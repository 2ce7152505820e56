package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/** Logger of the agent's boot side, usable before log4j is configured. */
public interface IAgentBootLogger {

    void warn(String message);

    void warn(String message, Throwable t);
}
