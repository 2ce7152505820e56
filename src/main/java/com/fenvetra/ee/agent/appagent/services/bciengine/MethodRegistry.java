package com.fenvetra.ee.agent.appagent.services.bciengine;

/** Collects the methods of a class being read, as their checksums describe them. */
public interface MethodRegistry {

    void register(ChecksumSource method);
}
