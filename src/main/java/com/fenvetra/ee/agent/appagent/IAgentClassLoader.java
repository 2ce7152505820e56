package com.fenvetra.ee.agent.appagent;

import java.io.InputStream;

/** The class loader of the agent's own classes. */
public interface IAgentClassLoader {

    /** The resource as the bootstrap class loader holds it, or null. */
    InputStream getBootstrapResource(String resource) throws Throwable;
}
