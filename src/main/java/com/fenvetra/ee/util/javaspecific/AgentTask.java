package com.fenvetra.ee.util.javaspecific;

/** A task that the agent's scheduler and worker pool run. */
public interface AgentTask extends Runnable {
}
