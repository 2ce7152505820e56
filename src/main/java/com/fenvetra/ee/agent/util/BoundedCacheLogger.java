package com.fenvetra.ee.agent.util;

import org.apache.log4j.Logger;

/** The logger told when a bounded collection of a {@link BoundedTransactionCache} first exceeds its bound. */
class BoundedCacheLogger extends LogAdapter {

    BoundedCacheLogger(Logger logger) {
        super(logger);
    }
}
