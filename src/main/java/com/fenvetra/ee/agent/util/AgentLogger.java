/*
 * Contract for the engine's BCI log file: opening it, limits on the size of the first file and of
 * later files, a cap on kept files, and a listener told of rolled-over files.
 */
package com.fenvetra.ee.agent.util;

import java.io.IOException;

/** The engine's BCI log file; {@link RollingFileLogger} writes it. */
public interface AgentLogger {

    void open() throws IOException;

    void setMaxFiles(int maxFiles);

    void setFileSizeLimit(long fileSizeLimit);

    void setInitialFileSizeLimit(long initialFileSizeLimit);

    void setRollListener(FileScanListener rollListener);

    void logWithTime(String message);

    void warn(String message);

    void writeDebugLine(String line);

    void printStackTrace(Throwable throwable);
}
