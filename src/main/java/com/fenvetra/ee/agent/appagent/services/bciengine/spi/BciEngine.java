package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.BootService;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciClassProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.BootstrapClassCache;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassRetransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.EngineServiceHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.RetransformFailureException;
import com.fenvetra.ee.agent.util.AgentLogger;

import java.util.Map;
import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.Set;

/** The BCI engine as the rest of the agent reaches it; {@code BciEngineService} implements it. */
public interface BciEngine extends BootService {

    /** The engine's rule store: its instrumentation points and class exclusions. */
    EngineServiceHolder getRuleProvider();

    ClassTransformer getTransformer();

    /** The source of class metadata for classes that are not loaded yet. */
    BciClassProvider getClassInfoCache();

    byte[] transform(ClassTransformer transformer, ClassLoader loader, String className, Class<?> classBeingRedefined,
            byte[] classfileBuffer);

    BCIEngineCounterSink getCounterSink();

    /** The engine's counters and timings; null until all services have started. */
    BootstrapStatistics getBootstrapStatistics();

    /** The engine's BCI log. */
    AgentLogger getLogRotator();

    /** Whether the include and exclude lists of the system properties let the class be instrumented. */
    boolean shouldInstrument(String className);

    /** Whether the load-time transformer has set the class aside. */
    boolean isClassExcluded(String className);

    /** Records the point pairs a retransform found equivalent for a class. */
    void registerRules(Class<?> cls, List<InstrumentationPoint[]> points);

    /** The configured limit of the engine's units of work, which is the retransform batch size. */
    int getMaxDepth();

    /** Whether a class whose load-time transform was put off is queued to be transformed later. */
    boolean isDeferredTransformEnabled();

    /** The queue of classes whose load-time transform was put off. */
    ClassRetransformer getDeferredClassQueue();

    /** Whether rule decisions are traced on the current thread. */
    boolean isTracingActive();

    /** Whether class transforms stay on the loading thread rather than going to the worker pool. */
    boolean isBackgroundTransformDisabled();

    Instrumentation getInstrumentation();

    /** Whether the transformer is installed in the JVM. */
    boolean isEngineReady();

    boolean instrumentClasses(String... classNames) throws RetransformFailureException;

    boolean instrumentClasses(ClassListener listener, Class<?>... classes) throws RetransformFailureException;

    boolean instrumentClasses(ClassListener listener, String... classNames) throws RetransformFailureException;

    boolean instrumentClasses(ClassListener listener, Set<InstrumentationPoint> added,
            Set<InstrumentationPoint> removed, boolean ignorePreMain) throws RetransformFailureException;

    Set<String> getIncludeNames();

    Set<String> getExcludeNames();

    /** Told when synced points were added or removed, so that loaded classes they concern are retransformed. */
    void onPointsChanged(Set<InstrumentationPoint> added, Set<InstrumentationPoint> removed, boolean forced);

    /** The bootstrap classes by name, for class metadata of classes the engine does not load. */
    BootstrapClassCache getClassLookup();

    /** Whether the engine's loader checks are switched on (by a system property). */
    boolean isSystemPropertySet();

    /** Whether loaded classes may be retransformed when points change. */
    boolean isRetransformEnabled();

    /** Puts the loaded class of each name the map holds as a key in as its value. */
    void fillLoadedClasses(Map<String, Class> classes);
}
