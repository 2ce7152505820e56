package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Runs a transaction interceptor and times its calls. The outermost transaction call on a thread opens the thread's
 * hotspot timing record (a call made inside it joins the transaction); when it ends, the calls the record timed are
 * written as one line to the BCI log. While the statistics are on, each call is recorded in TransactionStatsReporter.
 */
class TransactionTimer extends AMethodInterceptor {

    /** How many timed calls one transaction's record holds. */
    private static final int RECORDED_CALLS = 1024;

    /** Per thread, the thread CPU time and the wall time at the begin of each open transaction call. */
    private static final ThreadLocal<Deque<long[]>> openCalls = ThreadLocal.withInitial(ArrayDeque::new);

    private final AbstractTransactionInterceptor interceptor;
    private final BciEngine engine;

    TransactionTimer(AbstractTransactionInterceptor interceptor, BciEngine engine) {
        this.interceptor = interceptor;
        this.engine = engine;
    }

    public void onMethodBegin(MethodExecutionEnvironment env) {
        Deque<long[]> open = openCalls.get();
        if (open.isEmpty()) {
            BootHotspotData record = new BootHotspotData();
            record.txnStartTime = BootHotspotData.currentTime;
            record.runData = new int[3 * RECORDED_CALLS];
            record.stack = new short[BootHotspotData.maxDepth];
            record.isExitPoint = new boolean[BootHotspotData.maxDepth];
            BootHotspotData.hotspotThreadLocal.set(record);
        }
        open.push(new long[] {BootHotspotData.threadCPUGetter.getCPUTimeForCurrentThread(), System.nanoTime()});
        interceptor.onMethodBegin(env);
    }

    public void onMethodEnd(MethodExecutionEnvironment env) {
        interceptor.onMethodEnd(env);
        Deque<long[]> open = openCalls.get();
        long[] begin = open.pop();
        if (TransactionStatsReporter.isEnabled()) {
            // in the thread's CPU time: the call's start and end, and its end had it never waited (start + elapsed)
            long cpu = BootHotspotData.threadCPUGetter.getCPUTimeForCurrentThread();
            long unwaitedEnd = begin[0] + System.nanoTime() - begin[1];
            String path = env.getClassName() + '.' + env.getMethodName();
            boolean normal = env.getException() == null;
            TransactionStatsReporter.recordDetailed(interceptor.getClass(), path, begin[0], cpu, normal);
            TransactionStatsReporter.recordDetailed(interceptor.getClass(), path, begin[0], cpu, unwaitedEnd, normal);
        }
        if (open.isEmpty()) {
            BootHotspotData record = BootHotspotData.hotspotThreadLocal.get();
            BootHotspotData.hotspotThreadLocal.remove();
            List<String> calls = new ArrayList<String>();
            for (int i = 0; i < record.dataPtr; i += 3) {
                calls.add(HotspotDirectory.getMethodName(record.runData[i]) + ' ' + record.runData[i + 1] + ' ' + record.runData[i + 2]);
            }
            if (!calls.isEmpty() && engine.getLogRotator() != null) {
                engine.getLogRotator().logWithTime(env.getClassName() + '.' + env.getMethodName() + ' ' + calls);
            }
        }
    }

    public String getName() {
        return interceptor.getName();
    }

    public String getDescription() {
        return interceptor.getDescription();
    }

    public int getPriority() {
        return interceptor.getPriority();
    }
}
