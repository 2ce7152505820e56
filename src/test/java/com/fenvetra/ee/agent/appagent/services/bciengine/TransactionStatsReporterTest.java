/*
 * Tests TransactionStatsReporter's statistics output. applyConfig configures the reporter through
 * proxies of AgentContext, IKernel and IConfigManager and collects the property listeners it
 * registers; the first listener switches the reporter on and off. Private static output streams
 * are swapped by reflection for byte buffers, and the private report method is called directly, so
 * each test reads what one report wrote. Both tests switch the reporter off in finally, since its
 * state is static and shared between them.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.AgentUnderTest;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TestTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransactionStatsReporterTest {

    /** An interceptor whose calls take little time. */
    public static class Quick extends TestTransactionInterceptor {
    }

    /**
     * Replaces a private static PrintStream field of the reporter with one that writes into the
     * buffer, so what report writes can be read back as text.
     */
    private static void capture(String field, ByteArrayOutputStream into) throws Exception {
        Field stream = TransactionStatsReporter.class.getDeclaredField(field);
        stream.setAccessible(true);
        stream.set(null, new PrintStream(into, true));
    }

    /** Configures the reporter as the engine does, without any of its properties; answers the listeners it registers. */
    private static List<AgentComponent> applyConfig(File logs) {
        List<AgentComponent> listeners = new ArrayList<AgentComponent>();
        // The listener is the third argument of registerConfigPropertyChangeListener; listeners
        // are kept in the order the reporter registers them.
        IConfigManager configManager = TestEngine.answering(IConfigManager.class, Map.of("registerConfigPropertyChangeListener",
                (p, method, args) -> listeners.add((AgentComponent) args[2])));
        IKernel kernel = TestEngine.answering(IKernel.class, Map.of("getLogsDir", (p, method, args) -> logs.getPath(),
                "getConfigManager", (p, method, args) -> configManager));
        AgentContext context = TestEngine.answering(AgentContext.class, Map.of("getKernel", (p, method, args) -> kernel,
                "getAgentDir", (p, method, args) -> logs.getPath()));
        // A ConfigData with an empty map and an empty list gives the reporter none of its
        // properties.
        TransactionStatsReporter.applyConfig(context, new ConfigData(Map.of(), List.of()));
        return listeners;
    }

    private static void report() throws Exception {
        // report is private, so it is reached by reflection; invoke takes null as the target
        // because the method is static.
        Method report = TransactionStatsReporter.class.getDeclaredMethod("report");
        report.setAccessible(true);
        report.invoke(null);
    }

    @Test
    void aTransactionCallMadeWhileTheStatisticsAreOnIsInTheirReport(@TempDir File logs) throws Exception {
        // The agent must be running so that Fixture.handle is instrumented and its call reaches
        // the reporter.
        AgentUnderTest.start();
        List<AgentComponent> listeners = applyConfig(logs);
        // Switches statistics on through the first listener, the one that controls the reporter.
        listeners.get(0).servicePropertyChanged("", "", "true");
        try {
            // the reporter's timer thread does not keep the program running
            assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(
                    t -> t.getName().equals(TransactionStatsReporter.class.getSimpleName()) && t.isDaemon()));
            ByteArrayOutputStream stats = new ByteArrayOutputStream();
            capture("statsOut", stats);
            new Fixture().handle();
            report();
            // The expected line is the method's full name followed directly by its call count of
            // 1.
            assertTrue(stats.toString().contains("\n" + Fixture.class.getName() + ".handle1"), stats.toString());
        } finally {
            // Switching the reporter off in finally keeps its static state from leaking into the
            // other test.
            listeners.get(0).servicePropertyChanged("", "", "false");
        }
    }

    @Test
    void recordedTimingsAreWrittenAsStatisticsAndReset(@TempDir File logs) throws Exception {
        // without any of its properties the reporter stays off, and a report writes nothing
        List<AgentComponent> listeners = applyConfig(logs);
        assertFalse(TransactionStatsReporter.isEnabled());
        // applyConfig yields three listeners; only the first is used to switch the reporter in
        // these tests.
        assertEquals(3, listeners.size());
        // the three property names are blank alike, so any change is taken as the on/off property
        listeners.get(0).servicePropertyChanged("", TransactionStatsReporter.intervalKey, "true");
        assertTrue(TransactionStatsReporter.isEnabled());
        try {
            // the log file names are blank too: the streams opened on the logs directory itself write nowhere
            report();

            ByteArrayOutputStream stats = new ByteArrayOutputStream();
            ByteArrayOutputStream details = new ByteArrayOutputStream();
            capture("statsOut", stats);
            capture("detailOut", details);
            // ms converts milliseconds to nanoseconds, the unit the record calls take.
            long ms = 1000000L;
            // Two rounds, so each path ends with a count of 2.
            for (int i = 0; i < 2; i++) {
                record(TestTransactionInterceptor.class, "/cart", 15 * ms, 20 * ms, true);
                record(Quick.class, "/quick", ms, 2 * ms, false);
            }
            report();
            String written = stats.toString();
            // 2 calls of 15 ms each, 5 ms of them idle; calls under 10 ms are left out
            assertTrue(written.contains("\n" + TestTransactionInterceptor.class.getName() + "215.0"), written);
            assertTrue(written.contains("\n/cart215.0"), written);
            // Quick and /quick recorded only 1 ms per call, under the threshold, so neither name
            // appears in either spelling.
            assertFalse(written.contains("quick") || written.contains("Quick"), written);
            // The detail stream holds the same path followed by its count of 2.
            assertTrue(details.toString().contains("/cart2"), details.toString());

            // A report resets the recorded timings, so a second report with no new calls has no
            // cart line.
            stats.reset();
            report();
            assertFalse(stats.toString().contains("cart"), stats.toString());
        } finally {
            listeners.get(0).servicePropertyChanged("", "", "false");
        }
    }

    /**
     * Records one call through both recordDetailed overloads, first with CPU time only and then
     * with elapsed time as well; the 0 argument is the same in both.
     */
    private static void record(Class<? extends AbstractTransactionInterceptor> interceptor, String path, long cpu,
            long elapsed, boolean normal) {
        TransactionStatsReporter.recordDetailed(interceptor, path, 0, cpu, normal);
        TransactionStatsReporter.recordDetailed(interceptor, path, 0, cpu, elapsed, normal);
    }
}
