package com.fenvetra.ee.agent.appagent.boot.hotspot;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;

/**
 * The hotspot timing record of one thread's transaction, written by the timing code that instrumented methods run:
 * {@code runData} holds one entry of three ints per timed call (method index, start time, total time, both relative
 * to {@code txnStartTime}), {@code stack} the entry offset of each open call. The statics say where each thread's
 * record is ({@code hotspots} by thread id, else {@code hotspotThreadLocal}) and what clock the code reads.
 */
public class BootHotspotData {

    /** CPU time source; the timing code does nothing while it is unset. */
    public static volatile INonBootThreadCPUGetter threadCPUGetter;

    /** Records by thread id, for ids below its length. */
    public static volatile BootHotspotData[] hotspots = new BootHotspotData[0];

    /** Records of threads whose ids are past {@code hotspots}. */
    public static final ThreadLocal<BootHotspotData> hotspotThreadLocal = new ThreadLocal<BootHotspotData>();

    /** Nesting depth past which calls are not timed. */
    public static volatile int maxDepth;

    /** The clock read when CPU time is not collected. */
    public static volatile long currentTime;

    /** Calls shorter than this (in clock units) leave no entry, unless marked to be kept. */
    public static volatile int HOTSPOT_TRIM_THRESHOLD_MS;

    public int stackPtr;
    public long txnStartTime;
    public boolean corrupted;
    public boolean collectCPU;
    public short dataPtr;
    public int[] runData;
    public short[] stack;
    public boolean[] isExitPoint;
    public long mostRecentTime;
    public int callCount;

    /** Reports a failure of the timing code through the boot side's warning channel. */
    public static void gotException(Throwable t, String where) {
        BaseMethodInterceptorDelegatorBoot.safeWarn(where, t);
    }
}
