package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.MemoryTrackerInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TestTransactionInterceptor;
import com.fenvetra.ee.standin.ControllerStandIn;
import net.bytebuddy.agent.ByteBuddyAgent;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the agent in the test JVM once, as {@code -javaagent} would, with a configuration of the tests; and reads
 * what a controller stand-in received, or waits for a condition.
 */
public final class AgentUnderTest {

    private static Instrumentation instrumentation;
    private static Path home;

    private AgentUnderTest() {
    }

    public static synchronized Instrumentation start() throws IOException {
        if (instrumentation == null) {
            home = Files.createTempDirectory("agent-test");
            String fixture = "com.fenvetra.ee.agent.appagent.services.bciengine.Fixture";
            String interceptor = "com.fenvetra.ee.agent.appagent.services.bciengine.RecordingInterceptor";
            String hotspots = "com.fenvetra.ee.agent.appagent.services.bciengine.asm501.hotspot.HotspotInlineTransformerTemplate";
            // rules that cannot be built, and a repeated one, are skipped: the agent starts with the others
            Files.write(configFile(), Arrays.asList("property|||",
                    "rule|CLASS_NAME|" + fixture + "|work|int|" + interceptor,
                    "rule|CLASS_NAME|" + fixture + "|fail||" + interceptor,
                    "rule|BOGUS|" + fixture + "|idle||" + interceptor,
                    "rule|INHERITS_FROM_CLASS|" + fixture + "|idle||" + interceptor,
                    "rule|CLASS_NAME|" + fixture + "|work|int|" + interceptor,
                    "rule|CLASS_NAME|" + fixture + "|handle||" + TestTransactionInterceptor.class.getName(),
                    "rule|CLASS_NAME|" + fixture + "|cheap||" + hotspots,
                    "rule|CLASS_NAME|" + fixture + "|costly||" + hotspots,
                    "rule|CLASS_NAME|" + fixture + "|count||" + MemoryTrackerInterceptor.class.getName()));
            Files.write(interceptorFile(), Arrays.asList("<interceptors/>"));
            instrumentation = ByteBuddyAgent.install();
            AgentEntryPoint.premain(configFile() + "," + logsDir() + "," + interceptorFile(), instrumentation);
        }
        return instrumentation;
    }

    /** The running agent's engine. */
    public static BciEngine engine() throws IOException {
        start();
        return (BciEngine) JavaAgentBootExtension.getInstance().getServiceForName("");
    }

    public static Path configFile() {
        return home.resolve("agent.conf");
    }

    public static Path interceptorFile() {
        return home.resolve("interceptors.xml");
    }

    public static File logsDir() {
        return home.resolve("logs").toFile();
    }

    /** The reports of the kind that the stand-in writing to the logs directory received, without date and kind. */
    public static List<String> received(File logsDir, String kind) throws IOException {
        return Files.readAllLines(new File(logsDir, ControllerStandIn.RECEIVED_FILE).toPath()).stream()
                .filter(line -> line.contains("\t" + kind + "\t")).map(line -> line.substring(line.lastIndexOf('\t') + 1)).toList();
    }

    /** Waits up to 5 s for the condition, and fails if it does not hold then. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
