/*
 * Declares the engine's counter names as constants of a nested enum, each reported as one metric.
 * The shown code gives them no values or behavior of their own, so anything that reports them must
 * map each constant to its metric itself.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

/** The engine's counters, each reported as one metric. */
public class BCIEngineCounterKey {

    /**
     * Constants keep their declaration order as ordinals, so inserting one in the middle shifts
     * the ordinal of every constant after it.
     */
    public enum Type {
        CLASS_LOADS,
        CLASS_TRANFORMS,
        METHOD_TRANSFORMS,
        TRANSFORM_TIME,
        NON_TRANSFORM_TIME,
        CLASS_RETRANSFORMS,
        VALIDATION_FAILURES,
        TRANSFORMATION_TIMEOUTS,
        BOOTSTRAP_CLASS_LOOKUPS,
        BOOTSTRAP_CLASS_LOAD_MISSES,
        BOOTSTRAP_CLASS_REFRESHES,
        BOOTSTRAP_CLASS_LOADS,
        FAILED_RETRANSFORM_REQUESTS,
        ABANDONED_BCIS,
        BACKGROUND_TRANSFORMATIONS,
        BACKGROUND_TRANSFORMATION_TIME,
        META_DATA_OBJECTS_CREATED,
        META_DATA_CREATION_TIME,
        META_DATA_PURGE_OPERATIONS,
        META_DATA_PURGE_TIME,
        CLASS_FILE_READS,
        CLASS_FILE_READ_TIME
    }
}
