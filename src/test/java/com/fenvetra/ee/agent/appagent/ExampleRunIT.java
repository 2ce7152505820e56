package com.fenvetra.ee.agent.appagent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs the README's example: the demo program under the packaged agent, then reads what the agent wrote. */
class ExampleRunIT {

    @Test
    void theDemoRunsToItsEndUnderTheAgent(@TempDir File logs) throws Exception {
        File out = new File(logs, "demo.out");
        Process demo = new ProcessBuilder("java", "-javaagent:target/fenvetra-agent.jar=example/agent.conf," + logs,
                "example/Demo.java").redirectErrorStream(true).redirectOutput(out).start();
        assertTrue(demo.waitFor(120, TimeUnit.SECONDS));
        String output = new String(Files.readAllBytes(out.toPath()));
        assertEquals(0, demo.exitValue(), output);
        assertTrue(output.contains("Demo finished, total 14") && output.contains("bits {1, 2, 3}"), output);

        String agentLog = new String(Files.readAllBytes(new File(logs, "agent.log").toPath()));
        assertTrue(agentLog.contains("kernel started"), agentLog);
        // the interceptor of the rule on a JDK class ran
        assertTrue(agentLog.contains("java.util.BitSet"), agentLog);
        String received = new String(Files.readAllBytes(new File(logs, "controller-received.log").toPath()));
        assertTrue(received.contains("registration"), received);
        // the example's rules instrument work(int) and fail(), and the controller's browse request lists them so
        assertTrue(received.contains("\tbrowse\tDemo") && received.contains("work=true") && received.contains("idle=false"), received);
        // the BCI log (its name is made of blank parts) records the methods each transform rewrote, and the timed steps
        // of each work transaction
        String bciLog = new String(Files.readAllBytes(new File(logs, "0").toPath()));
        assertTrue(bciLog.matches("(?s).*Demo \\[[^]]*work\\(I\\)J.*"), bciLog);
        assertTrue(bciLog.matches("(?s).*Demo\\.work \\[Demo\\.prepare \\d+ \\d+, Demo\\.compute \\d+ \\d+].*"), bciLog);
    }
}
