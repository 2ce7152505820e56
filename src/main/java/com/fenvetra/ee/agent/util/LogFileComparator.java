/*
 * Sorts by modification time, oldest first.
 */
package com.fenvetra.ee.agent.util;

import java.io.File;
import java.util.Comparator;

/** Orders a rolling logger's files oldest first. */
class LogFileComparator implements Comparator<File> {

    LogFileComparator(RollingFileLogger owner) {
    }

    public int compare(File a, File b) {
        // Equal times fall back to name order; for example, two files stamped in the same
        // millisecond sort alphabetically.
        int byTime = Long.compare(a.lastModified(), b.lastModified());
        return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
    }
}
