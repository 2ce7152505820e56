package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * One call a transaction snapshot made out of its node: its time and error count.
 */
public class SnapshotExitCall implements SingularitySerializable {
    private static final long serialVersionUID = 1L;

    private int timeTakenInMillis;
    private int errorCount;

    public SnapshotExitCall(int timeTakenInMillis, int errorCount) {
        this.timeTakenInMillis = timeTakenInMillis;
        this.errorCount = errorCount;
    }

    public int getTimeTakenInMillis() {
        return timeTakenInMillis;
    }

    public int getErrorCount() {
        return errorCount;
    }
}
