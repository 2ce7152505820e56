package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.AgentUnderTest;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.Fixture;
import com.fenvetra.ee.agent.appagent.services.bciengine.RuleSyncer;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 9: the memory tracker counts calls per thread and class, dumps them to files; the loader's reload. */
class InvocationCountingTest {

    /** The file of the thread's counts in the last dump of the memory tracker that is bound for all points. */
    private static File lastDump(Thread thread) {
        MemoryTrackerInterceptor tracker = (MemoryTrackerInterceptor) FastInterceptorClassRegistryBoot.getFastInstance(MemoryTrackerInterceptor.class);
        return new File(new File(AgentUnderTest.logsDir(), thread.getName() + thread.getId()), String.valueOf(tracker.dumpSequence));
    }

    @Test
    void callsAreCountedPerThreadAndDumpedAndAFailedReloadRemovesThePoints() throws Exception {
        BciEngine engine = AgentUnderTest.engine();
        DiagnosticsConfigLoader loader = ((BciEngineService) engine).getServiceContext().getService(DiagnosticsConfigLoader.class);
        // a point as the loader makes one for a class of its configuration
        RuleSyncer syncer = DiagnosticsConfigLoader.getRuleSyncer(loader);
        InstrumentationPoint point = new InstrumentationPoint(new ClassNameMatcher(ObjectMemoryTest.Cart.class.getName(),
                new StringMatch(StringMatchType.EQUALS, "add")), MemoryTrackerInterceptor.class);
        syncer.installPoint(point);
        syncer.apply();
        syncer.commit();
        int id = InterceptorClassRegistryBoot.getInterceptorId(point);

        // three threads each make five calls; calls on an abstract class are left out
        List<Thread> threads = new ArrayList<Thread>();
        for (int i = 0; i < 3; i++) {
            threads.add(new Thread(() -> {
                for (int call = 0; call < 5; call++) {
                    Object env = InterceptorClassRegistryBoot.onMethodBegin(id, null, ObjectMemoryTest.Cart.class.getName(), "add", new Object[0]);
                    InterceptorClassRegistryBoot.onMethodEnd(id, env, null, null);
                    InterceptorClassRegistryBoot.onMethodBegin(id, null, AbstractList.class.getName(), "add", new Object[0]);
                }
            }, "counter" + i));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        ((MemoryTrackerInterceptor) FastInterceptorClassRegistryBoot.getFastInstance(MemoryTrackerInterceptor.class)).dumpStats();
        // one file per thread, named by the dump's number: count and class, then the total; the labels are blank and
        // the line separator is the system property of the blank name, which the boot extension sets to its class name
        String separator = System.getProperties().getProperty("", "");
        for (Thread thread : threads) {
            assertEquals(separator + separator + "5" + ObjectMemoryTest.Cart.class.getName() + separator + separator + "5",
                    Files.readString(lastDump(thread).toPath()));
        }

        // the configuration path, blank names joined to the base directory, is that directory: it exists
        loader.scheduleReload();
        assertTrue(DiagnosticsConfigLoader.isScheduled());
        // as the scheduler runs it: the directory cannot be read as XML, so the loader stops and its points go
        new ReloadTask(loader).run();
        assertFalse(DiagnosticsConfigLoader.isScheduled());
        assertFalse(engine.getTransformer().getPoints().contains(point));
    }

    @Test
    void aCountingRuleOfTheConfigurationCountsIntoTheTrackerThatTheLoaderDumps() throws Exception {
        DiagnosticsConfigLoader loader = ((BciEngineService) AgentUnderTest.engine()).getServiceContext()
                .getService(DiagnosticsConfigLoader.class);
        // the test configuration binds the memory tracker to Fixture.count, which this thread calls once, sampling one
        // frame of its stack (a depth its configuration file would give)
        Field depth = DiagnosticsConfigLoader.class.getDeclaredField("stackTraceDepth");
        depth.setAccessible(true);
        depth.set(null, 1);
        Thread thread = new Thread(() -> new Fixture().count(), "rule");
        try {
            thread.start();
            thread.join();
        } finally {
            depth.set(null, 0);
        }
        // the loader's task that dumps the counts, as the loader schedules it once it has read its configuration
        new ConfigPollTask(loader).run();
        String dump = Files.readString(lastDump(thread).toPath());
        assertTrue(dump.contains("1" + Fixture.class.getName()), dump);
        // the sample starts at the instrumented method, past the agent's frames
        assertTrue(dump.contains(Fixture.class.getName() + ".count(Fixture.java"), dump);
    }
}
