/*
 * Runs one class transform as a pool task and hands the bytes back to a thread waiting on a shared
 * latch. The caller builds the task with the transformer and class data, submits it, waits on the
 * latch, then reads getResult. run stores the transformer's output and logs any throwable under
 * the class name. Whatever happens, it then decrements the active counter and counts the latch
 * down.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.javaspecific.AgentTask;
import com.fenvetra.ee.util.spi.ActiveCounter;
import org.apache.log4j.Logger;

import java.util.concurrent.CountDownLatch;

/** A class transform run on the engine's worker pool while the loading thread waits for its result. */
class TransformTask implements AgentTask {

    private ClassTransformer transformer;
    private ClassLoader loader;
    private String className;
    private Class<?> classBeingRedefined;
    private byte[] classfileBuffer;
    private CountDownLatch latch;
    private Logger log;
    private boolean tracing;
    private ActiveCounter activeCounter;
    /**
     * Written by the worker thread and read by the waiting thread. It stays null when the
     * transform throws.
     */
    private volatile byte[] result;

    /** Loads the class before the first transform needs it. */
    TransformTask() {
    }

    TransformTask(ClassTransformer transformer, ClassLoader loader, String className, Class<?> classBeingRedefined,
            byte[] classfileBuffer, CountDownLatch latch, Logger log, boolean tracing, ActiveCounter activeCounter,
            BciTransformer owner) {
        this.transformer = transformer;
        this.loader = loader;
        this.className = className;
        this.classBeingRedefined = classBeingRedefined;
        this.classfileBuffer = classfileBuffer;
        this.latch = latch;
        this.log = log;
        this.tracing = tracing;
        this.activeCounter = activeCounter;
    }

    public void run() {
        try {
            result = transformer.transform(loader, className, classBeingRedefined, classfileBuffer);
        } catch (Throwable t) {
            log.error(className, t);
        } finally {
            activeCounter.decrement();
            latch.countDown();
        }
    }

    byte[] getResult() {
        return result;
    }

    public String toString() {
        return className + (tracing ? " traced" : "");
    }
}
