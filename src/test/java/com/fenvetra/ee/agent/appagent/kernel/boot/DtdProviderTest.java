/*
 * Defines a boot extension as the DTD provider for a temporary logs directory. The test checks
 * that its class name is stored as a system property. Because the DTD path resolves to the
 * directory itself, it also checks that no stream comes back and that the failure is logged.
 */
package com.fenvetra.ee.agent.appagent.kernel.boot;

import com.fenvetra.ee.util.logging.PrintStreamLogger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DtdProviderTest {

    @Test
    void definesItselfAsProviderAndReadsTheDtdOfTheLogsDirectory(@TempDir File logsDir) {
        // Autoflush is on, so each logged line is in the buffer by the time the test reads it.
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        JavaAgentBootExtension provider = new JavaAgentBootExtension();
        provider.defineAsDTDProvider(logsDir, new PrintStreamLogger("dtd", new PrintStream(errors, true)));
        // the property and file names are blank: the provider is registered under "" and the DTD path is the directory
        assertEquals(JavaAgentBootExtension.class.getName(), System.getProperties().get(""));
        assertNull(provider.getDTDInputStream());
        // The exception reaches this buffer only through the PrintStreamLogger handed to
        // defineAsDTDProvider.
        assertTrue(errors.toString().contains("FileNotFoundException"));
    }
}
