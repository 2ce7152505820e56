package com.fenvetra.ee.agent.util;

import java.io.File;
import java.io.FileFilter;

/** The earlier log files of a rolling logger: names of the shape it gives its files, not the file it writes now. */
class LogFileFilter implements FileFilter {

    private final RollingFileLogger owner;

    LogFileFilter(RollingFileLogger owner) {
        this.owner = owner;
    }

    public boolean accept(File file) {
        return file.isFile() && RollingFileLogger.isLogFileName(owner, file.getName())
                && !file.equals(RollingFileLogger.getCurrentFile(owner));
    }
}
