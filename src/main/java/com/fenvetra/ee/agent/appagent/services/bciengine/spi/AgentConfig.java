package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.BootService;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciClassProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.BootstrapClassCache;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.EngineServiceHolder;
import com.fenvetra.ee.agent.util.AgentLogger;

import java.util.Map;
import java.util.Set;

/** The BCI engine as the rest of the agent reaches it; {@code BciEngineService} implements it. */
public interface AgentConfig extends BootService {

    /** The engine's rule store: its instrumentation points and class exclusions. */
    EngineServiceHolder getRuleProvider();

    ClassTransformer getTransformer();

    /** The source of class metadata for classes that are not loaded yet. */
    BciClassProvider getClassInfoCache();

    byte[] transform(ClassTransformer transformer, ClassLoader loader, String className, Class<?> classBeingRedefined,
            byte[] classfileBuffer);

    BCIEngineCounterSink getProvider();

    /** The engine's counters and timings; null until all services have started. */
    BootstrapStatistics getInfoProvider();

    /** The engine's BCI log. */
    AgentLogger getLogRotator();

    /** Told when synced points were added or removed, so that loaded classes they concern are retransformed. */
    void onPointsChanged(Set<InstrumentationPoint> added, Set<InstrumentationPoint> removed, boolean forced);

    /** The bootstrap classes by name, for class metadata of classes the engine does not load. */
    BootstrapClassCache getTaskScheduler();

    /** Whether the engine's loader checks are switched on (by a system property). */
    boolean isSystemPropertySet();

    /** Whether the include and exclude names of the configuration let the class (external name) be instrumented. */
    boolean shouldInstrument(String className);

    /** Whether loaded classes may be retransformed when points change. */
    boolean isRetransformEnabled();

    /** Puts the loaded class of each name the map holds as a key in as its value. */
    void fillLoadedClasses(Map<String, Class> classes);
}
