package com.fenvetra.ee.agent.util;

import java.io.File;

/** Told of each log file that has rolled over. */
public interface FileScanListener {

    void processFile(File file, boolean delete);
}
