/*
 * Forwards the engine's statistics to the engine's counter sink. Each public increment method
 * first passes its name and value through counters, which logs them at info level while detail
 * collection is on and then returns the engine's sink. The method then calls the matching record
 * method on that sink. The class also keeps a set of class names registered for tracing, of which
 * only its emptiness is queried here. Detail collection and the traced set may change on one
 * thread while statistics are recorded on others.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BCIEngineCounterSink;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BootstrapStatistics;
import org.apache.log4j.Logger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The engine's statistics: each count and timing goes to the engine's counters (its metrics), and is logged
 * while detail collection is on. It also holds the classes whose rule decisions are traced.
 */
class BCIEngineInfoProvider implements BootstrapStatistics {

    private final BciEngineService engine;
    private final Logger logger;
    /**
     * A copy-on-write set, so additions and the emptiness check need no lock and readers see a
     * consistent snapshot; adding a name twice keeps one entry.
     */
    private final Set<String> tracedClasses = new CopyOnWriteArraySet<String>();
    /**
     * Volatile, so a change made through setDetailCollection is seen by the threads recording
     * statistics without synchronization.
     */
    private volatile boolean detailCollection;

    BCIEngineInfoProvider(BciEngineService engine, Logger logger) {
        this.engine = engine;
        this.logger = logger;
    }

    void setDetailCollection(boolean detailCollection) {
        this.detailCollection = detailCollection;
    }

    void traceFor(String className) {
        tracedClasses.add(className);
    }

    boolean isTracingEnabledForAnyClass() {
        return !tracedClasses.isEmpty();
    }

    /**
     * The sink is fetched from the engine on every call rather than kept here. For example, with
     * detail collection on, a 12 ms transform logs "transformTime 12" and then records 12 on the
     * sink.
     */
    private BCIEngineCounterSink counters(String name, long value) {
        if (detailCollection) {
            logger.info(name + ' ' + value);
        }
        return engine.getCounterSink();
    }

    public void incrementNumTimedOutTransformations(int count) {
        counters("timedOut", count).recordTransformationTimeouts(count);
    }

    public void incrementBackgroundTransformationTime(long millis) {
        counters("backgroundTime", millis).recordBackgroundTransformationTime(millis);
    }

    public void incrementTransformationTime(long millis) {
        counters("transformTime", millis).recordTransformTime(millis);
    }

    public void incrementNonTransformationTime(long millis) {
        counters("nonTransformTime", millis).recordNonTransformTime(millis);
    }

    public void incrementNumberOfBootstrapRefreshes(int count) {
        counters("bootstrapRefreshes", count).recordBootstrapClassRefreshes(count);
    }

    public void incrementNumberOfBootstrapClassLookups(int count) {
        counters("bootstrapLookups", count).recordBootstrapClassLookups(count);
    }

    public void incrementNumberOfBootstrapClassLoadMisses(int count) {
        counters("bootstrapMisses", count).recordBootstrapClassLoadMisses(count);
    }

    public void incrementFailedRetransformRequest(int count) {
        counters("failedRetransforms", count).recordFailedRetransformRequests(count);
    }

    public void incrementTimeToCreateMetaData(long millis) {
        counters("metaDataTime", millis).recordMetaDataCreationTime(millis);
    }

    public void incrementTimeToReadClassFiles(long millis) {
        counters("classFileReadTime", millis).recordClassFileReadTime(millis);
    }

    public void incrementTimeToPurgeMetaData(long millis) {
        counters("metaDataPurgeTime", millis).recordMetaDataPurgeTime(millis);
    }
}
