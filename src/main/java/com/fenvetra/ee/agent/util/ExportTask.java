package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.AgentTask;

class ExportTask implements AgentTask {
    final RollingFileLogger owner;

    private static final String messageFormat = "".intern();

    ExportTask(RollingFileLogger owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            this.owner.rollover();
            RollingFileLogger.setWriting(owner, false);
        }
        catch (Exception x) {
            // report only the first failure in a row
            if (!RollingFileLogger.isWriting(owner)) {
                RollingFileLogger.setWriting(owner, true);
                owner.writeLine(String.format(messageFormat,
                    RollingFileLogger.getBaseName(owner), RollingFileLogger.getCurrentFile(owner).getAbsolutePath(), x.getMessage()));
            }
        }
    }
}
