package com.fenvetra.ee.agent.util;

/** How often the scanner saw a class name prefix in the rolled logs, and whether it was flagged. */
class MatchCounter {

    boolean flagged;
    int count;

    MatchCounter(LogFileScanner owner) {
    }
}
