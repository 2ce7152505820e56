package com.fenvetra.ee.agent.appagent.kernel.spi;

/** A service the boot service provider hands out by name. */
public interface BootService {
}
