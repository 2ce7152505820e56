/*
 * Receives the engine's running counts and timings as increments, each method adding its count or
 * duration to one figure. The figures cover class loads, transforms and retransforms, bootstrap
 * class lookups, metadata creation and purging, and class file reads.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Where the engine records its counters: class loads, transforms, retransforms and their timings. */
public interface BCIEngineCounterSink {

    void recordClassLoads(int count);

    void recordClassTransforms(int count);

    void recordMethodTransforms(int count);

    /**
     * The first two timing methods take nanoseconds, as their parameter names say; the later
     * duration methods name no unit.
     */
    void recordTransformTime(long durationNanos);

    void recordNonTransformTime(long durationNanos);

    void recordClassRetransforms(int count);

    void recordValidationFailures(int count);

    void recordTransformationTimeouts(int count);

    void recordBootstrapClassLookups(int count);

    void recordBootstrapClassLoadMisses(int count);

    void recordBootstrapClassRefreshes(int count);

    void recordBootstrapClassLoads(int count);

    void recordFailedRetransformRequests(int count);

    void recordAbandonedBcis(int count);

    void recordBackgroundTransformations(int count);

    void recordBackgroundTransformationTime(long duration);

    void recordMetaDataObjectsCreated(int count);

    void recordMetaDataCreationTime(long duration);

    void recordMetaDataPurgeOperations(int count);

    void recordMetaDataPurgeTime(long duration);

    void recordClassFileReads(int count);

    void recordClassFileReadTime(long duration);
}
