package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;

/** A class whose load-time transform was put off, with its original bytes. */
class PendingClassTransform {

    private final ClassContext classContext;
    private final byte[] classBytes;
    private int attempts;

    PendingClassTransform(ClassContext classContext, byte[] classBytes) {
        this.classContext = classContext;
        this.classBytes = classBytes;
    }

    ClassContext getClassContext() {
        return classContext;
    }

    byte[] getClassBytes() {
        return classBytes;
    }

    /** Counts one more failed attempt and returns how many there were. */
    static int retryCount(PendingClassTransform pending) {
        return ++pending.attempts;
    }
}
