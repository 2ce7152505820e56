package com.fenvetra.ee.agent.appagent.kernel.spi;

/** The agent's core object: where it is installed, what the JVM is like, and its kernel. */
public interface JavaAgentCore {

    String getInstallDir();

    String getJavaAgentInstallDir();

    String getDefaultLogDirectory();

    boolean isJava18();

    boolean isDeadlockProneJVM();

    boolean isInitialized();

    IKernel getKernel();
}
