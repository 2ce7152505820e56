/*
 * Checks that one class transform through a ClassTransformer raises both the class counter and the
 * method counter by one. The counters write into aggregators kept by name in a local map. The
 * engine is a proxy whose only answered call is getCounterSink, and the transformer is given this
 * test class's own bytes with a point that selects its test method.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class EngineCountersTest {

    @Test
    void aTransformIsCounted() throws Exception {
        Map<String, MetricAggregator> metrics = new HashMap<String, MetricAggregator>();
        // The factory creates one MetricAggregator per counter name on first use and returns that
        // same one afterwards, so the test can read by name what the counters recorded.
        BCIEngineCounters counters = new BCIEngineCounters(name -> metrics.computeIfAbsent(name, MetricAggregator::new));
        BciEngine engine = TestEngine.answering(Map.of("getCounterSink", (proxy, method, args) -> counters));
        ClassTransformer transformer = new ClassTransformer(new EngineServiceHolder(new EngineLogWriter(null), null, null), engine);
        // a class of the tests that the running agent does not instrument
        transformer.addPoint(new InstrumentationPoint(new ClassNameMatcher(getClass().getName(),
                new StringMatch(StringMatchType.EQUALS, "aTransformIsCounted"), true), RecordingInterceptor.class));
        // The class name is passed in internal form, with slashes, as the JVM passes it to
        // transformers; a non-null result shows the bytes were rewritten.
        assertNotNull(transformer.transform(null, getClass().getName().replace('.', '/'), null,
                TestEngine.bytesOf(getClass())));
        // count=1 sum=1 min=1 max=1 is a single recorded value of 1: one class transformed here,
        // and below one method matched, aTransformIsCounted.
        assertEquals("BCIEngineCounterKey|CLASS_TRANFORMS count=1 sum=1 min=1 max=1",
                metrics.get("BCIEngineCounterKey|CLASS_TRANFORMS").drain());
        assertEquals("BCIEngineCounterKey|METHOD_TRANSFORMS count=1 sum=1 min=1 max=1",
                metrics.get("BCIEngineCounterKey|METHOD_TRANSFORMS").drain());
    }
}
