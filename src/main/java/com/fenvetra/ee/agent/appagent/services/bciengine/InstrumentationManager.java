/*
 * Registers the engine's transformer with the JVM and retransforms loaded classes through it. The
 * constructor attaches the agent context, engine and Instrumentation before storing the
 * transformer. configure enables retransforming only where the JVM supports it. Each retransform
 * overload hands the classes to inherited batching code and reports whether retransforming is
 * enabled. retransformClasses is the one place that calls the JVM. It counts each success and
 * turns any Throwable into a RetransformFailureException after sending an agent event.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.Set;

/**
 * Installs the engine's transformer in the JVM and retransforms loaded classes: by class, by name, or the
 * classes that changed points concern, in batches on the retransform worker.
 */
public class InstrumentationManager extends AbstractClassRetransformer {

    /**
     * Null until a transformer is supplied; isReady reports whether one has been set.
     */
    private volatile ClassTransformer transformer;

    public InstrumentationManager(AgentContext2 context, ClassTransformer transformer, Instrumentation instrumentation,
            BciEngine engine) {
        attach(context);
        setEngineService(engine);
        setInstrumentation(instrumentation);
        this.transformer = transformer;
    }

    public void configure(ConfigData config) {
        // When the JVM cannot retransform, the manager stays disabled, and the retransform
        // overloads return false.
        setEnabled(getInstrumentation().isRetransformClassesSupported());
    }

    public void installTransformer(ClassTransformer classTransformer) {
        addTransformer(classTransformer);
        transformer = classTransformer;
        // The worker starts only after the transformer is registered, so the batches it runs
        // already pass through that transformer.
        retransformWorker.start();
    }

    public boolean isReady() {
        return transformer != null;
    }

    public boolean retransform(ClassListener listener, Class<?>[] classes) throws RetransformFailureException {
        retransformLoaded(listener, classes);
        return isEnabled();
    }

    public boolean retransform(ClassListener listener, String[] classNames) throws RetransformFailureException {
        retransformByName(listener, classNames);
        return isEnabled();
    }

    public boolean retransform(ClassListener listener, Set<InstrumentationPoint> added, Set<InstrumentationPoint> removed,
            boolean ignorePreMain) throws RetransformFailureException {
        retransformMatching(listener, added, removed, ignorePreMain);
        return isEnabled();
    }

    public void addTransformer(ClassFileTransformer classFileTransformer) {
        // The true flag makes the transformer retransform-capable; without it,
        // Instrumentation.retransformClasses would not call it.
        getInstrumentation().addTransformer(classFileTransformer, true);
    }

    public void registerTransformers(RetransformRequest[] requests) throws RetransformFailureException {
        Class<?>[] classes = new Class<?>[requests.length];
        for (int i = 0; i < requests.length; i++) {
            classes[i] = requests[i].getTarget();
        }
        // The requests are retransformed at once in one JVM call, not queued on the worker, and no
        // listener is passed.
        retransformClasses(null, classes);
    }

    public void retransformClasses(ClassListener listener, Class[] classes) throws RetransformFailureException {
        try {
            getInstrumentation().retransformClasses(classes);
            // The counter is updated only after the JVM call returns without throwing; the count
            // is the whole array length.
            getAgentContext().getService(BciEngine.class).getCounterSink().recordClassRetransforms(classes.length);
        } catch (Throwable t) {
            // String.valueOf turns a null message into the text "null", so the event always has a
            // value.
            sendAgentEvent(t.getClass().getName(), String.valueOf(t.getMessage()));
            RetransformFailureException failure = new RetransformFailureException(String.valueOf(t));
            // The original Throwable is kept as the cause, so its stack trace survives the
            // wrapping.
            failure.initCause(t);
            throw failure;
        }
    }

    public void retransformLoaded(ClassListener listener, Class<?>... classes) throws RetransformFailureException {
        Class<?>[] allowed = filterClasses(classes);
        // When no class is left after filtering, nothing is queued on the worker.
        if (allowed.length > 0) {
            retransformWorker.queueClasses(listener, allowed);
        }
    }

    protected boolean isAllowedClass(Class<?> clazz) {
        // The JVM reports primitive and array classes as not modifiable, so they are not allowed.
        return getInstrumentation().isModifiableClass(clazz);
    }
}
