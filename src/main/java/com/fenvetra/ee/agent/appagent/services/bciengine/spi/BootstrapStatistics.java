/*
 * Accumulates the engine's transform and bootstrap class figures, each call adding its count or
 * number of milliseconds to one total.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Counters and timings of the engine's transforms and of its bootstrap class work. */
public interface BootstrapStatistics {

    void incrementNumTimedOutTransformations(int count);

    /**
     * Timings here take milliseconds, unlike the nanosecond durations of the counter sink.
     */
    void incrementBackgroundTransformationTime(long millis);

    void incrementTransformationTime(long millis);

    void incrementNonTransformationTime(long millis);

    void incrementNumberOfBootstrapRefreshes(int count);

    void incrementNumberOfBootstrapClassLookups(int count);

    void incrementNumberOfBootstrapClassLoadMisses(int count);

    void incrementFailedRetransformRequest(int count);

    void incrementTimeToCreateMetaData(long millis);

    void incrementTimeToReadClassFiles(long millis);

    void incrementTimeToPurgeMetaData(long millis);
}
