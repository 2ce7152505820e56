package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.AgentUnderTest;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.util.PeriodicInstanceManager;
import com.fenvetra.ee.util.javaspecific.TrackedCollection;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 8: objects of instrumented methods are tracked, their memory measured and reported; tracked-collection sizes. */
class ObjectMemoryTest {

    /** An application object of about 3.2 MB, 0.8 MB of it behind a list of the JDK's. */
    static class Cart {
        static final Cart add = new Cart();
        final long[] items = new long[300_000];
        final List<long[]> lines = new ArrayList<long[]>(List.of(new long[100_000]));

        Object add() {
            return new Object();
        }
    }

    /** The task that the service scheduled at its start, held in its field of this name. */
    private static <T> T scheduled(AgentDiagnosticsService service, String field) throws Exception {
        Field task = AgentDiagnosticsService.class.getDeclaredField(field);
        task.setAccessible(true);
        return (T) task.get(service);
    }

    @Test
    void theObjectOfAConfiguredMethodIsMeasuredAndItsSizeReported() throws Exception {
        BciEngine engine = AgentUnderTest.engine();
        Set<InstrumentationPoint> before = new HashSet<InstrumentationPoint>(engine.getTransformer().getPoints());
        Map<String, String> config = new HashMap<String, String>();
        // every diagnostics property name is blank: this one value is each setting, here the methods whose objects
        // are tracked and the static fields whose objects are tracked
        config.put("", Cart.class.getName() + "#add");
        AgentDiagnosticsService service = new AgentDiagnosticsService(((BciEngineService) engine).getServiceContext(), config);
        service.start();
        // profiling is on by default, so the start schedules the size monitor
        assertNotNull(scheduled(service, "pollingHandle"));

        // the points the service added to the engine
        Set<InstrumentationPoint> points = engine.getTransformer().getPoints().stream().filter(point -> !before.contains(point))
                .collect(Collectors.toSet());
        assertEquals(Set.of(InvokedObjectTracker.class, ReturnValueTracker.class),
                points.stream().map(InstrumentationPoint::getInterceptorClass).collect(Collectors.toSet()));

        // the calls that instrumented code of Cart.add makes at its entry and exit
        Cart cart = new Cart();
        for (InstrumentationPoint point : points) {
            int id = InterceptorClassRegistryBoot.getInterceptorId(point);
            Object env = InterceptorClassRegistryBoot.onMethodBegin(id, cart, Cart.class.getName(), "add", new Object[0]);
            InterceptorClassRegistryBoot.onMethodEnd(id, env, cart.add(), null);
        }
        assertEquals("Cart", AgentDiagnosticsService.getObjectNames().get(cart));
        // the return value is not tracked: the class filter holds the same value as the method list
        assertTrue(AgentDiagnosticsService.getInstanceNames().isEmpty());
        // the instance manager finds the object in the static field
        ObjectMemoryTest.<PeriodicInstanceManager>scheduled(service, "instanceManager").run();

        // the first run measures the cart's graph, the next reports the stored size again (in MB)
        MemoryMetricReporter reporter = scheduled(service, "memoryReporter");
        reporter.run();
        reporter.run();
        assertEquals(List.of("Cart=3", "Cart=3", "ObjectMemoryTest$Cart.add=3", "ObjectMemoryTest$Cart.add=3"),
                AgentUnderTest.received(AgentUnderTest.logsDir(), "metric").stream().sorted().toList());

        // the report task counts the tracked objects anew
        AgentDiagnosticsService.getTrackedCount().set(25);
        new ReportTask(service).run();
        assertEquals(2, AgentDiagnosticsService.getTrackedCount().get());
    }

    @Test
    void theSizeMonitorSumsTheLiveTrackedCollectionsAndTheirGrowth() {
        TrackedCollection<String> first = new TrackedCollection<String>();
        TrackedCollection<String> second = new TrackedCollection<String>();
        first.addAll(List.of("a", "b", "c"));
        second.add("d");
        SizeMonitorTask monitor = new SizeMonitorTask();
        monitor.run();
        assertEquals(List.of(2, 4, 2), List.of(monitor.getPreviousSize(), monitor.getTotalSize(), monitor.getAverageSize()));

        // one collection more in a minute
        TrackedCollection<String> third = new TrackedCollection<String>();
        monitor.run();
        assertEquals(1.0 / SizeMonitorTask.intervalSeconds, monitor.getGrowthRate());
        assertEquals(List.of(3, 4, 1), List.of(monitor.getPreviousSize(), monitor.getTotalSize(), monitor.getAverageSize()));
        assertEquals(4, first.size() + second.size() + third.size());
    }
}
