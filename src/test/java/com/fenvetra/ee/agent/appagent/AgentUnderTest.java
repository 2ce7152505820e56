package com.fenvetra.ee.agent.appagent;

import net.bytebuddy.agent.ByteBuddyAgent;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Starts the agent in the test JVM once, as {@code -javaagent} would, with a configuration of the tests. */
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
            Files.write(configFile(), Arrays.asList("property|||",
                    "rule|CLASS_NAME|" + fixture + "|work|int|" + interceptor,
                    "rule|CLASS_NAME|" + fixture + "|fail||" + interceptor));
            instrumentation = ByteBuddyAgent.install();
            AgentEntryPoint.premain(configFile() + "," + logsDir(), instrumentation);
        }
        return instrumentation;
    }

    public static Path configFile() {
        return home.resolve("agent.conf");
    }

    public static File logsDir() {
        return home.resolve("logs").toFile();
    }
}
