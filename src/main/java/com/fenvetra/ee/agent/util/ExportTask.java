package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.JavaRuntimeListener;

class ExportTask implements JavaRuntimeListener {
    final RollingFileLogger owner;

    private static final String messageFormat = "".intern();

    ExportTask(RollingFileLogger owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            this.owner.rollover();
            owner.errorReported = false;
        }
        catch (Exception x) {
            // report only the first failure in a row
            if (!owner.errorReported) {
                owner.errorReported = true;
                owner.writeLine(String.format(messageFormat,
                    owner.name, owner.file.getAbsolutePath(), x.getMessage()));
            }
        }
    }
}
