/*
 * Implements every recording method of BCIEngineCounterSink with an empty body. Any count or
 * duration passed in is dropped, whether zero, negative or very large. The sink keeps no state and
 * needs no synchronization, so callers can record without first checking whether counters are
 * reported.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BCIEngineCounterSink;

/** The counter sink while the engine reports no counters. */
class NoOpCounterSink implements BCIEngineCounterSink {
    public void recordClassLoads(int count) {
    }

    public void recordClassTransforms(int count) {
    }

    public void recordMethodTransforms(int count) {
    }

    public void recordTransformTime(long durationNanos) {
    }

    public void recordNonTransformTime(long durationNanos) {
    }

    public void recordClassRetransforms(int count) {
    }

    public void recordValidationFailures(int count) {
    }

    public void recordTransformationTimeouts(int count) {
    }

    public void recordBootstrapClassLookups(int count) {
    }

    public void recordBootstrapClassLoadMisses(int count) {
    }

    public void recordBootstrapClassRefreshes(int count) {
    }

    public void recordBootstrapClassLoads(int count) {
    }

    public void recordFailedRetransformRequests(int count) {
    }

    public void recordAbandonedBcis(int count) {
    }

    public void recordBackgroundTransformations(int count) {
    }

    /**
     * This parameter has no unit in its name, unlike recordTransformTime; since nothing is read,
     * this class does not fix a unit.
     */
    public void recordBackgroundTransformationTime(long duration) {
    }

    public void recordMetaDataObjectsCreated(int count) {
    }

    public void recordMetaDataCreationTime(long duration) {
    }

    public void recordMetaDataPurgeOperations(int count) {
    }

    public void recordMetaDataPurgeTime(long duration) {
    }

    public void recordClassFileReads(int count) {
    }

    public void recordClassFileReadTime(long duration) {
    }

}
