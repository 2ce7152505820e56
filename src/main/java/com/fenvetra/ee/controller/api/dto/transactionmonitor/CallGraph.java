package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * The call graph of a transaction snapshot (body of TransactionSnapshotData).
 */
public class CallGraph implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
}
