package com.fenvetra.ee.agent.appagent.kernel.spi;

/** Marks a type whose names other code reaches by reflection. */
public interface DoNotObfuscate {
}
