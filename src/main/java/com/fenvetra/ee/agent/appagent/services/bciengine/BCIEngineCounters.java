/*
 * Collects counters from the bytecode instrumentation engine into metric aggregators, with one
 * aggregator per counter type. The constructor fills an array of aggregators once, placing each
 * one at ObjectHasher.index of its type and getting it from the factory through a key built for
 * that type. Each public record method passes its count or duration to recordValue, which finds
 * the matching slot and adds the value. Failures during setup or recording are logged and never
 * thrown, so callers are not affected when a counter is missing.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BCIEngineCounterSink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.ObjectHasher;
import org.apache.log4j.Logger;

class BCIEngineCounters implements BCIEngineCounterSink {
    
    /**
     * The logger name comes from decodeChars and then decodeString during static initialization;
     * those methods use no static fields, so it does not matter that encodedStrings is declared
     * further down.
     */
    private static final Logger LOGGER = Logger.getLogger(decodeString(decodeChars("")));
    /**
     * A slot stays null if its creation threw or was skipped; recordValue then hits a
     * NullPointerException on that slot and logs it.
     */
    private final MetricAggregator[] aggregators;
    private final MetricAggregatorFactory metricFactory;

    BCIEngineCounters(MetricAggregatorFactory metricFactory) {
        this.metricFactory = metricFactory;
        // metricFactory must be assigned first, because createAggregators reaches it through
        // createAggregator.
        aggregators = createAggregators();
    }

    private MetricAggregator[] createAggregators() {
    	// The flag is read once before the loop; when it is non-zero, every slot after the first
    	// type's stays null, so later record calls for those types always take the logged-failure
    	// path.
    	int dis = AgentFlags.disabledFlag;
    	MetricAggregator[] aggs = new MetricAggregator[ObjectHasher.size(BCIEngineCounterKey.Type.class)];
        // One exception ends the whole loop: slots filled before it keep their aggregators, later
        // slots stay null, and the partly filled array is still returned.
        try {
            for (BCIEngineCounterKey.Type type : ObjectHasher.values(BCIEngineCounterKey.Type.class)) {
                MetricAggregator aggregator = createAggregator(type);
                aggs[ObjectHasher.index(type)] = aggregator;
                // a set flag stops the loop after the first counter
                if (dis != 0) break;
            }
        } catch (Exception e) {
            // The format takes the exception as its single argument, and the exception is also
            // passed to the logger for its stack trace.
            LOGGER.error(String.format(encodedStrings[1], e), e);
        }
        return aggs;
    }

    public void recordClassLoads(int count) {
        recordValue(BCIEngineCounterKey.Type.CLASS_LOADS, count);
    }

    public void recordClassTransforms(int count) {
        recordValue(BCIEngineCounterKey.Type.CLASS_TRANFORMS, count);
    }

    public void recordMethodTransforms(int count) {
        recordValue(BCIEngineCounterKey.Type.METHOD_TRANSFORMS, count);
    }

    public void recordTransformTime(long durationNanos) {
        recordValue(BCIEngineCounterKey.Type.TRANSFORM_TIME, durationNanos);
    }

    public void recordNonTransformTime(long durationNanos) {
        recordValue(BCIEngineCounterKey.Type.NON_TRANSFORM_TIME, durationNanos);
    }

    public void recordClassRetransforms(int count) {
        recordValue(BCIEngineCounterKey.Type.CLASS_RETRANSFORMS, count);
    }

    public void recordValidationFailures(int count) {
        recordValue(BCIEngineCounterKey.Type.VALIDATION_FAILURES, count);
    }

    public void recordTransformationTimeouts(int count) {
        recordValue(BCIEngineCounterKey.Type.TRANSFORMATION_TIMEOUTS, count);
    }

    public void recordBootstrapClassLookups(int count) {
        recordValue(BCIEngineCounterKey.Type.BOOTSTRAP_CLASS_LOOKUPS, count);
    }

    public void recordBootstrapClassLoadMisses(int count) {
        recordValue(BCIEngineCounterKey.Type.BOOTSTRAP_CLASS_LOAD_MISSES, count);
    }

    public void recordBootstrapClassRefreshes(int count) {
        recordValue(BCIEngineCounterKey.Type.BOOTSTRAP_CLASS_REFRESHES, count);
    }

    public void recordBootstrapClassLoads(int count) {
        recordValue(BCIEngineCounterKey.Type.BOOTSTRAP_CLASS_LOADS, count);
    }

    public void recordFailedRetransformRequests(int count) {
        recordValue(BCIEngineCounterKey.Type.FAILED_RETRANSFORM_REQUESTS, count);
    }

    public void recordAbandonedBcis(int count) {
        recordValue(BCIEngineCounterKey.Type.ABANDONED_BCIS, count);
    }

    public void recordBackgroundTransformations(int count) {
        recordValue(BCIEngineCounterKey.Type.BACKGROUND_TRANSFORMATIONS, count);
    }

    public void recordBackgroundTransformationTime(long duration) {
        recordValue(BCIEngineCounterKey.Type.BACKGROUND_TRANSFORMATION_TIME, duration);
    }

    public void recordMetaDataObjectsCreated(int count) {
        recordValue(BCIEngineCounterKey.Type.META_DATA_OBJECTS_CREATED, count);
    }

    public void recordMetaDataCreationTime(long duration) {
        recordValue(BCIEngineCounterKey.Type.META_DATA_CREATION_TIME, duration);
    }

    public void recordMetaDataPurgeOperations(int count) {
        recordValue(BCIEngineCounterKey.Type.META_DATA_PURGE_OPERATIONS, count);
    }

    public void recordMetaDataPurgeTime(long duration) {
        recordValue(BCIEngineCounterKey.Type.META_DATA_PURGE_TIME, duration);
    }

    public void recordClassFileReads(int count) {
        recordValue(BCIEngineCounterKey.Type.CLASS_FILE_READS, count);
    }

    public void recordClassFileReadTime(long duration) {
        recordValue(BCIEngineCounterKey.Type.CLASS_FILE_READ_TIME, duration);
    }

    /**
     * Int counts widen to long here. Any exception, whether from a null slot or from add, goes to
     * logFailure, so record calls never throw.
     */
    private void recordValue(BCIEngineCounterKey.Type type, long value) {
        try {
            int index = ObjectHasher.index(type);
            aggregators[index].add(value);
        } catch (Exception e) {
            logFailure(e, type);
        }
    }

    /**
     * Checked exceptions from building the key or from the factory go up to the catch in
     * createAggregators.
     */
    private MetricAggregator createAggregator(BCIEngineCounterKey.Type type) throws Exception {
        MetricKeyBuilder keyBuilder = new MetricKeyBuilder(type);
        return metricFactory.getAggregator(keyBuilder.build());
    }

    /**
     * Formats encodedStrings[0] with two arguments, the throwable and ObjectHasher.nameOf(type,
     * type).
     */
    private static void logFailure(Throwable e, BCIEngineCounterKey.Type type) {
        String format = encodedStrings[0];
        Object[] params = new Object[]{e, ObjectHasher.nameOf(type, type)};
        String msg = String.format(format, params);
        LOGGER.error(msg, e);
    }

    /**
     * These strings are decoded during class initialization after LOGGER; logFailure can only run
     * once an instance exists, and by then both entries are set.
     */
    private static final String[] encodedStrings = new String[]{
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };

    /**
     * Each char is XORed with a key picked by its position mod 5 (35, 80, 68, 110, 29); for
     * example, position 7 gives 7 % 5 = 2, so key 68. The array passed in is changed in place, and
     * interning makes equal results share one String instance.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
    
    private static char[] decodeChars(String value)
    {
        // toCharArray returns a new array, so the changes decodeString makes in place never touch
        // the source string.
        char[] chars = value.toCharArray();
        // Only input with exactly one char gets this extra XOR with 0x1D before decodeString;
        // input of any other length passes through unchanged.
        if (chars.length == 1) chars[0] ^= 0x1D;
        return chars;
    }
    }
