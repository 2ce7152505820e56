package com.fenvetra.ee.agent.appagent.services.bciengine;

/** Passed along with a retransform request on behalf of whoever asked for it. */
public interface ClassListener {
}
