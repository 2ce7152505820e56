/*
 * Scheduled work that rolls the owning logger's file over and keeps one error flag on that owner.
 * A success clears the flag, and a failure writes a line to the owner only when the flag was
 * clear.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.AgentTask;

class RolloverTask implements AgentTask {
    final RollingFileLogger owner;

    private static final String messageFormat = "".intern();

    RolloverTask(RollingFileLogger owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            this.owner.rollover();
            // Clearing the flag after a good rollover lets the next failure be reported again.
            RollingFileLogger.setErrorReported(owner, false);
        }
        catch (Exception x) {
            // report only the first failure in a row
            if (!RollingFileLogger.isErrorReported(owner)) {
                RollingFileLogger.setErrorReported(owner, true);
                owner.writeLine(String.format(messageFormat,
                    RollingFileLogger.getBaseName(owner), RollingFileLogger.getCurrentFile(owner).getAbsolutePath(), x.getMessage()));
            }
        }
    }
}
