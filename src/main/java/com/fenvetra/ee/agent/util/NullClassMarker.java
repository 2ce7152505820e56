package com.fenvetra.ee.agent.util;

/** Stands for a class that is not loaded yet where a map cannot hold null. */
public final class NullClassMarker {

    private NullClassMarker() {
    }
}
