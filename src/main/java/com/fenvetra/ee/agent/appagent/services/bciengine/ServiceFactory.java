/*
 * Static helpers that build the engine's transformer, class information cache and class loader
 * detector from the engine service and rule store.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.ClassInfoCache;
import com.fenvetra.ee.agent.util.AgentLogger;

import java.lang.instrument.Instrumentation;
import java.util.Set;

/** Builds the engine's parts. */
class ServiceFactory {

    static ClassTransformer createTransformer(EngineServiceHolder holder, BciEngineService engine) {
        return new ClassTransformer(holder, engine);
    }

    static ClassInfoCache createClassCatalog(Instrumentation instrumentation, ClassTransformer transformer, AgentLogger log,
            BciEngineService engine) {
        // Only the engine is passed on; the cache is obtained through getOrCreate and not built
        // here.
        return ClassInfoCache.getOrCreate(engine);
    }

    /** Loaders are included or excluded by their class name, from the engine's include and exclude lists. */
    static ClassLoaderDetector createClassLoaderDetector(final BciEngineService engine) {
        // Each check calls the engine's getter again, so it uses whatever set the engine returns
        // at that moment.
        return new ClassLoaderDetector() {
            public boolean isExcluded(ClassLoader loader) {
                return contains(engine.getExcludeNames(), loader);
            }

            public boolean isIncluded(ClassLoader loader) {
                return contains(engine.getIncludeNames(), loader);
            }
        };
    }

    private static boolean contains(Set<String> names, ClassLoader loader) {
        // A null set matches nothing. Matching uses the loader's exact runtime class name, so a
        // subclass of a listed loader does not match unless it is also listed.
        return names != null && names.contains(loader.getClass().getName());
    }
}
