package com.fenvetra.ee.agent.util;

import java.io.OutputStream;

/** The console the BCI log is copied to when the tee property asks for it. */
class ConsoleOutput {

    static OutputStream getStream() {
        return System.out;
    }
}
