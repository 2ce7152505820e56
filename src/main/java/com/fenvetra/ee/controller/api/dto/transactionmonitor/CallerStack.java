package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * The caller stack of a transaction snapshot (body of TransactionSnapshotData).
 */
public class CallerStack implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
}
