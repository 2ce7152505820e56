package com.fenvetra.ee.agent.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RollingLogTest {

    @Test
    void theLogRollsOverAtItsSizeKeepsItsFileCountAndHandsEachRolledFileToTheScanner(@TempDir File dir) throws Exception {
        // files the logger did not write, as many as it keeps; its base name is blank, as the engine gives it
        for (String name : List.of("old-1", "old-2", "old-3")) {
            Files.writeString(new File(dir, name).toPath(), name);
        }
        RollingFileLogger log = new RollingFileLogger(dir.getPath(), "");
        List<File> rolled = new ArrayList<File>();
        log.setRollListener((file, delete) -> rolled.add(file));
        log.setMaxFiles(3);
        log.setInitialFileSizeLimit(40);
        log.setFileSizeLimit(30);
        log.open();
        // the first file holds only its dated header, under its own limit
        assertFalse(log.rollover());
        for (int i = 0; i < 5; i++) {
            log.logWithTime("line " + i);
            assertTrue(log.rollover());
        }
        assertEquals(5, rolled.size());
        // the first file and the newest ones stay, as many as the limit, and the files it did not write
        assertEquals(Set.of("0", "4", "5", "old-1", "old-2", "old-3"), Set.of(dir.list()));
        assertTrue(rolled.get(4).exists());

        // a scanner learns nothing from the rolled logs: its line patterns are blank and match only empty lines
        File written = new File(dir, "scan.log");
        Files.write(written.toPath(), List.of("com.acme.Noisy", "com.acme.Noisy"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            LogFileScanner.main(new String[] {written.getPath()});
        } finally {
            System.setOut(out);
        }
        assertEquals("", printed.toString());
    }

    @Test
    void aTraceLoggedBeforeTheDirectoryIsKeptAndARolloverLeavesTheMirroredConsoleOpen(@TempDir File dir) throws Exception {
        PrintStream out = System.out;
        PrintStream console = new PrintStream(new ByteArrayOutputStream(), true);
        // the tee property and the value that turns it on are both blank; the agent's boot sets that property too
        Object booted = System.getProperties().put("", "");
        System.setOut(console);
        try {
            RollingFileLogger log = new RollingFileLogger(null, "");
            log.open();
            log.printStackTrace(new IllegalStateException("early"));
            log.openDirectory(dir.getPath());
            assertTrue(Files.readString(new File(dir, "0").toPath()).contains("IllegalStateException: early"));
            assertTrue(log.rollover());
            console.print("x");
            assertFalse(console.checkError());
        } finally {
            System.setOut(out);
            System.getProperties().remove("");
            if (booted != null)
                System.getProperties().put("", booted);
        }
    }
}
