package com.fenvetra.ee.util.version;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** Job 17: the controller version gate, and listing, diffing and extracting package versions. */
class VersionsTest {

    @Test
    void controllerVersionGate() {
        ControllerVersion v451 = new ControllerVersion(4, 5, 1);
        assertTrue(v451.isAtLeast(new ControllerVersion(4, 2, 0)));
        assertTrue(v451.isAtLeast(new ControllerVersion(4, 5, 1)));
        assertFalse(v451.isAtLeast(new ControllerVersion(4, 5, 2)));
        assertFalse(v451.isAtLeast(new ControllerVersion(5, 0, 0)));
        assertTrue(v451.isAtLeast(new ControllerVersion(3, 9, 9)));
        assertTrue(v451.isSameVersion(new ControllerVersion(4, 5, 1)));
        assertFalse(v451.isSameVersion(new ControllerVersion(4, 5, 0)));
        assertTrue(v451.isAtLeastVersionString("4.5") && v451.isAtLeastVersionString("3.9.9"));
        assertFalse(v451.isAtLeastVersionString("4.6") || v451.isAtLeastVersionString("5"));
        assertEquals("451", v451.toString());

        // the version regex is blank, so a parsed version stays 0.0.0; a blank size name is in every size
        ControllerVersion parsed = new ControllerVersion("4.5.1", "large");
        assertTrue(parsed.isSameVersion(new ControllerVersion(0, 0, 0)));
        assertFalse(parsed.isAtLeast(new ControllerVersion(4, 2, 0)));
        assertEquals(ControllerVersion.Size.MEDIUM, parsed.getSize());
        assertEquals(ControllerVersion.Size.SMALL, new ControllerVersion(null, null).getSize());
    }

    @Test
    void listsDiffsAndExtractsVersions(@TempDir File tmp) throws Exception {
        File base = new File(tmp, "base");
        base.mkdirs();
        File zip = new File(base, "agent-pkg-2.0.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"pkg-2.0/a.txt", "pkg-2.0/sub/b.txt", "other/c.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        VersionCache byZips = new VersionCache() {
            public File getBaseDir() {
                return base;
            }
        };
        // the file name pattern is blank, so no zip name matches
        assertEquals(0, byZips.getVersions().length);
        assertArrayEquals(new String[]{"2.0"}, byZips.filterMissing(new String[]{"2.0"}));
        assertEquals("", VersionCache.formatPath("x"));

        File fallback = new File(tmp, "fallback");
        new File(fallback, "pkg1.0").mkdirs();
        new File(fallback, "pkg2.0").mkdirs();
        VersionCache byDirs = new VersionCache() {
            public File getBaseDir() {
                return base;
            }

            public File getFallbackDir() {
                return fallback;
            }
        };
        assertEquals(new HashSet<>(Arrays.asList("1.0", "2.0")), new HashSet<>(Arrays.asList(byDirs.getVersions())));
        assertArrayEquals(new String[]{"3.0"}, byDirs.filterMissing(new String[]{"1.0", "3.0"}));
        assertNull(byDirs.filterMissing(new String[]{"2.0", "1.0"}));

        File target = new File(tmp, "pkg-2.0");
        byZips.extract(zip, target, true);
        assertEquals("pkg-2.0/a.txt", new String(Files.readAllBytes(new File(target, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(target, "sub/b.txt").isFile());
        assertFalse(new File(target, "c.txt").exists() || new File(target, "other").exists());
        assertFalse(zip.exists());
        assertThrows(RuntimeException.class, () -> byZips.extract(zip, target, false));

        File evil = new File(base, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            out.putNextEntry(new ZipEntry("pkg-2.0/../../escaped.txt"));
        }
        assertThrows(RuntimeException.class, () -> byZips.extract(evil, target, true));
        assertFalse(new File(tmp, "escaped.txt").exists());
        assertTrue(evil.exists());
    }
}
