package com.fenvetra.ee.agent.util;

/** Decides how far a buffer or array grows when it must hold more. */
public interface GrowthPolicy
{
    /** The new capacity for a buffer of {@code current} that needs {@code required + additional}. */
    int nextCapacity(int current, int required, int additional);
}
