/*
 * Queues classes for retransformation and hands them to an AbstractClassRetransformer one batch at
 * a time. queueClasses checks that the monitor service reports room for retransformation and then
 * adds one RetransformRequest per class; each runCycle takes up to batchSize requests and passes
 * them to registerTransformers after the same check. batchSize is refreshed from the BciEngine
 * service's getMaxDepth. Failures are handled by type: an unmodifiable class turns the
 * retransformer off, and a capacity failure is reported once until a cycle completes.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.KernelServices;
import com.fenvetra.ee.agent.appagent.kernel.spi.MonitorService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BackgroundWorker;
import org.apache.log4j.Logger;

import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RetransformWorker extends BackgroundWorker
{
    public static final String workerName;
    private static final Logger LOG;
    public static final int DEFAULT_BATCH_SIZE = 5;
    /**
     * Set only by the one-argument constructor, which also sets the worker name.
     */
    private AbstractClassRetransformer retransformer;
    /**
     * Set after a RetransformFailureException is reported and cleared by the next cycle that
     * completes, so a run of failures logs once.
     */
    private boolean errorReported;
    private MonitorService retransformSupport;
    /**
     * True only after a lookup returned null, so a missing monitor service is looked up once; a
     * service that was found stays cached in retransformSupport.
     */
    private boolean supportChecked;
    /**
     * A concurrent queue, so queueClasses and the polling in processBatch can run on different
     * threads.
     */
    private ConcurrentLinkedQueue<RetransformRequest> pendingQueue = new ConcurrentLinkedQueue();
    /**
     * Volatile so that a value written by refreshBatchSize is seen by the thread running
     * processBatch.
     */
    private volatile int batchSize = DEFAULT_BATCH_SIZE;
    private static final String[] strings;

    public RetransformWorker(AbstractClassRetransformer retransformer)
    {
        this.name = workerName;
        this.retransformer = retransformer;
    }

    public RetransformWorker()
    {
    }

    public void queueClasses(ClassListener listener, Class<?>... classes)
        throws RetransformFailureException
    {
        int flag = AgentFlags.disabledFlag;
        // Capacity is checked for the whole call before anything is queued, so a failure leaves
        // the queue unchanged.
        checkPermGen(classes.length);
        LOG.info(strings[6] + classes.length + strings[5]);
        for (Class clz : classes) {
            this.pendingQueue.add(new RetransformRequest(clz, listener));
            if (flag != 0) break;
        }
    }

    @Override
    public Logger getLogger()
    {
        return LOG;
    }

    @Override
    protected void refreshBatchSize()
    {
        // If the BciEngine service is not available, the previous batch size stays in place.
        BciEngine config = fetchConfig();
        if (config != null)
            this.batchSize = config.getMaxDepth();
    }

    protected BciEngine fetchConfig()
    {
        return this.retransformer.getAgentContext().getService(BciEngine.class);
    }

    @Override
    public boolean isIdle()
    {
        return this.pendingQueue.isEmpty();
    }

    @Override
    public void runCycle()
    {
        try
        {
            processBatch();
            // Reached only when processBatch returns, which includes the case of an empty queue.
            this.errorReported = false;
        } catch (ClassNotFoundException cnf) {
            LOG.error(strings[2], cnf);
        } catch (UnmodifiableClassException e) {
            LOG.warn(strings[0], e);
            // Turns the retransformer off after a class that cannot be modified.
            disableTransformer();
        } catch (RetransformFailureException e) {
            // Only the first failure in a row is reported; requests polled for the failed batch
            // are not put back on the queue.
            if (!this.errorReported) {
                e.reportFailure(LOG, getClass().getSimpleName() + strings[1]);
                this.errorReported = true;
            }
        }
    }

    int runCount = 0;

    private void processBatch()
        throws ClassNotFoundException, UnmodifiableClassException, RetransformFailureException
    {
        int flag = AgentFlags.disabledFlag;
        // Counted on every call, even when the queue is empty.
        this.runCount += 1;
        if (this.pendingQueue.isEmpty())
            return;
        if (LOG.isDebugEnabled())
        {
            LOG.debug(strings[4] + this.pendingQueue.size() + "");
        }
        List toProcess = new ArrayList();

        int i = 0;
        // Takes at most batchSize requests; with batchSize 5 and 12 queued, this cycle takes 5 and
        // leaves 7, and a nonzero flag stops it after one.
        while (this.pendingQueue.peek() != null) {
            if (i >= this.batchSize) break;
            toProcess.add(this.pendingQueue.poll());
            i++;
            if (flag != 0) {
                break;
            }
        }
        flushBatch((RetransformRequest[])toProcess.toArray(new RetransformRequest[toProcess.size()]));
        if (LOG.isDebugEnabled())
        {
            LOG.debug(strings[3] + this.pendingQueue.size() + "");
        }
    }

    protected void flushBatch(RetransformRequest[] toProcess)
        throws RetransformFailureException
    {
        // Checks capacity for this batch's count, and a failure here reaches runCycle.
        checkPermGen(toProcess.length);

        this.retransformer.registerTransformers(toProcess);
    }

    protected void disableTransformer()
    {
        this.retransformer.setEnabled(false);
    }

    private void checkPermGen(int nPending)
        throws RetransformFailureException
    {
        getRetransformSupport();
        // Without a monitor service the check passes; it throws only when the service reports no
        // room.
        if ((this.retransformSupport == null) || (this.retransformSupport.isPermGenAvailableForRetransform())) {
            return;
        }
        // The message carries the count of classes that could not be handled.
        throw new RetransformFailureException(String.format(strings[7], new Object[] { Integer.valueOf(nPending) }));
    }

    /**
     * checkPermGen reads the result through the field and ignores the return value.
     */
    private MonitorService getRetransformSupport()
    {
        if ((this.retransformSupport == null) && (!this.supportChecked)) {
            this.retransformSupport = KernelServices.getMonitorService(LOG);
            this.supportChecked = (this.retransformSupport == null);
        }
        return this.retransformSupport;
    }

    /**
     * A single-character string gets an extra XOR with 0x65 before decode; longer strings pass
     * through unchanged.
     */
    private static char[] toChars(String s)
    {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x65;
        }
        return cs;
    }

    // strings are stored XOR-masked with a five-key cycle
    private static String decode(char[] cs)
    {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 59; break;
                case 1: key = 54; break;
                case 2: key = 106; break;
                case 3: key = 103; break;
                default: key = 101; break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    static
    {
        // workerName is built first, then eight messages and the logger name; strings[7] takes the
        // pending count, and strings[6] and strings[5] wrap the class count in the info line.
        String[] decoded = new String[8];
        workerName = decode(toChars(""));
        decoded[0] = decode(toChars(""));
        decoded[1] = decode(toChars(""));
        decoded[2] = decode(toChars(""));
        decoded[3] = decode(toChars(""));
        decoded[4] = decode(toChars(""));
        decoded[5] = decode(toChars(""));
        decoded[6] = decode(toChars(""));
        decoded[7] = decode(toChars(""));
        strings = decoded;

        LOG = Logger.getLogger(decode(toChars("")));
    }
}
