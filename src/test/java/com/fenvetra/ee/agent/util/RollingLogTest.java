package com.fenvetra.ee.agent.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RollingLogTest {

    @Test
    void theLogRollsOverAtItsSizeKeepsItsFileCountAndHandsEachRolledFileToTheScanner(@TempDir File dir) throws Exception {
        RollingFileLogger log = new RollingFileLogger(dir.getPath(), "bci");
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
        // the first file and the newest ones stay, as many as the limit
        File[] files = dir.listFiles();
        assertEquals(3, files.length);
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
}
