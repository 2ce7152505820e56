package com.fenvetra.ee.agent.appagent.kernel.classloader;

import java.security.ProtectionDomain;

/** The bytes of a generated class waiting to be defined, and its protection domain. */
class GeneratedClassEntry {

    private final byte[] bytes;
    private final ProtectionDomain protectionDomain;

    GeneratedClassEntry(byte[] bytes, ProtectionDomain protectionDomain) {
        this.bytes = bytes;
        this.protectionDomain = protectionDomain;
    }

    byte[] getBytes() {
        return bytes;
    }

    ProtectionDomain getProtectionDomain() {
        return protectionDomain;
    }
}
