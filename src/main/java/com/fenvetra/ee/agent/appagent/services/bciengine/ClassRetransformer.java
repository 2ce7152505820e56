/*
 * Collects classes whose bytes must go through the engine's transformer again and works through
 * them on a delayed, scheduled task. enqueue adds a pending entry and schedules a drain if none is
 * pending; run drains the queue, resolves each class, calls the ClassFileTransformer from
 * BciEngineService and asks Instrumentation to retransform classes the transformer would change.
 * Entries whose class is not found return to the queue while their retry count stays below
 * MAX_ATTEMPTS, and another drain is scheduled while anything remains. The names of retransformed
 * classes are reported as one agent event at the end of each run.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.AgentTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.CancellableTask;
import com.fenvetra.ee.util.spi.RuntimeContext;
import com.fenvetra.ee.util.spi.TaskExecutor;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ClassRetransformer
    implements AgentTask
{
    private static final Logger LOG;
    /**
     * Compared against PendingClassTransform.retryCount; at or above it, a missing class is logged
     * as an error and dropped instead of retried.
     */
    private static final int MAX_ATTEMPTS = 5;
    private final BciEngineService transformerSource;
    /**
     * A thread-safe queue, so enqueue can offer without holding the monitor, and run takes
     * everything present at drain time with drainTo.
     */
    private final BlockingQueue<PendingClassTransform> pendingQueue;
    private final RuntimeContext scheduler;
    /**
     * Non-null while a drain is pending; it is read and written only inside synchronized code,
     * which keeps enqueue from scheduling a second drain.
     */
    private CancellableTask scheduledTask;
    /**
     * Static, so setDelay changes the delay for every instance; the static block starts it at 300
     * seconds, and it is read each time a drain is scheduled.
     */
    private static long delaySeconds;
    private static final String[] strings;

    /**
     * Affects only drains scheduled after the call, because the value is passed to the scheduler
     * at scheduling time.
     */
    public static void setDelay(long delay)
    {
        delaySeconds = delay;
    }

    ClassRetransformer(BciEngineService transformerSource)
    {
        // Uses the agent-wide executor from AgentConfiguration as the scheduler.
        this(transformerSource, AgentConfiguration.getAgentExecutor());
    }

    ClassRetransformer(BciEngineService transformerSource, RuntimeContext scheduler)
    {
        this.transformerSource = transformerSource;
        this.scheduler = scheduler;
        this.pendingQueue = new LinkedBlockingQueue();
    }

    public void enqueue(ClassContext classToRetransform, byte[] originalBytes)
    {
        // The offer happens outside the lock, and the size check inside the lock then sees this
        // entry, so a drain is scheduled unless one is already pending.
        this.pendingQueue.offer(new PendingClassTransform(classToRetransform, originalBytes));
        synchronized (this) {
            if ((this.pendingQueue.size() > 0) && (this.scheduledTask == null))
                scheduleDrain();
        }
    }

    /**
     * Called from enqueue when no drain is pending and from the end of run when entries remain
     * after a pass.
     */
    public synchronized void scheduleDrain()
    {
        this.scheduledTask = this.scheduler.schedule(this, delaySeconds, AgentTimeUnit.SECONDS);
    }

    public void run()
    {
        int flag = AgentFlags.disabledFlag;
        // Only entries present at this point are handled; entries offered while this run is going
        // wait for the next drain.
        List transformRequests = new LinkedList();
        this.pendingQueue.drainTo(transformRequests);
        // Fetched once per run and used for every entry in it.
        ClassFileTransformer classTransformer = this.transformerSource.getTransformer();
        List transformedClasses = new ArrayList();
        List retries = new LinkedList();
        for (PendingClassTransform pt : (List<PendingClassTransform>) transformRequests) {
            ClassContext ctx = pt.getClassContext();
            byte[] originalBytes = pt.getClassBytes();
            ClassLoader defLoader = ctx.getClassLoader();
            try
            {
                // ClassLoader.loadClass expects binary names with dots, so a/b/C becomes a.b.C;
                // the transformer below still receives the slash form from the context.
                String clsName = ctx.getClassName().replace('/', '.');
                Class<?> clazz;
                // A null defining loader stands for the bootstrap loader, which has no loadClass
                // to call, so the engine's class lookup is used; a nonzero flag also swaps the
                // loadClass result for that lookup.
                if (defLoader != null) {
                    clazz = defLoader.loadClass(clsName);
                    if (flag != 0)
                    {
                        clazz = this.transformerSource.getClassLookup().findClass(clsName);
                    }
                }
                else {
                    clazz = this.transformerSource.getClassLookup().findClass(clsName);
                }
                // A null lookup result is handled like a loader failure, so the entry takes the
                // retry path.
                if (clazz == null)
                    throw new ClassNotFoundException(clsName);

                // Acts as a probe: a non-null result decides that the class is retransformed below
                // through Instrumentation, which runs the registered retransform-capable
                // transformers on it again.
                byte[] transformedBytes = classTransformer.transform(defLoader, ctx.getClassName(), clazz, clazz.getProtectionDomain(), originalBytes);

                // A null result means the transformer would leave the class as it is, so the class
                // is neither retransformed nor reported.
                if (transformedBytes != null) {
                    this.transformerSource.getInstrumentation().retransformClasses(clazz);
                    transformedClasses.add(clsName);
                }
            }
            catch (ClassNotFoundException e)
            {
                // Below the limit the entry waits for the next drain without a log line, unless
                // the flag is nonzero; at the limit it is logged and dropped.
                if (PendingClassTransform.retryCount(pt) < MAX_ATTEMPTS) {
                    retries.add(pt);

                    if (flag != 0)
                    {
                        LOG.error(String.format(strings[3], new Object[] { e, ctx.getClassName() }), e);
                    }
                }
                else
                {
                    LOG.error(String.format(strings[3], new Object[] { e, ctx.getClassName() }), e);
                }
            } catch (IllegalClassFormatException | UnmodifiableClassException | RuntimeException | LinkageError e) {
                LOG.error(String.format(strings[2], new Object[] { e, ctx.getClassName() }), e);
            }
            if (flag != 0) {
                break;
            }
        }

        // Retries rejoin the queue before the lock is taken, so the size check below schedules
        // another delayed drain for them.
        this.pendingQueue.addAll(retries);
        synchronized (this) {
            if (this.pendingQueue.size() > 0) {
                scheduleDrain();
                if (flag != 0)
                    this.scheduledTask = null;
            }
            else
            {
                // Clearing it lets the next enqueue schedule a fresh drain.
                this.scheduledTask = null;
            }
        }
        // An event is sent only when at least one class was retransformed in this pass.
        if (transformedClasses.size() > 0)
            notifyRetransformed(transformedClasses);
    }

    private void notifyRetransformed(Collection<String> classes)
    {
        // Class names are joined one per line and placed between strings[1] and strings[0] in the
        // event message.
        String message = StringUtils.join(classes, "\n");
        AgentEventData event = new AgentEventData(Clock.now(), NotificationSeverity.ERROR, EventType.AGENT_EVENT, null, strings[1] + message + strings[0]);
        TaskExecutor executor = AgentConfiguration.getAgentExecutor();
        // The reporter is built from the boot service provider with this engine's service context
        // and the agent executor, and report is then called on it.
        JavaAgentBootExtension.getInstance().getBootServiceProvider().createEventReporter(event, this.transformerSource.getServiceContext(), executor).report();
    }

    /**
     * A single-character string gets an extra XOR with 0x72 before decode; longer strings pass
     * through unchanged.
     */
    private static char[] toChars(String s)
    {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x72;
        }
        return cs;
    }

    // strings are stored XOR-masked with a five-key cycle
    private static String decode(char[] cs)
    {
        // Overwrites cs in place, with the key chosen by index mod 5; for example, index 7 uses
        // the case 2 key.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 110; break;
                case 1: key = 34; break;
                case 2: key = 92; break;
                case 3: key = 9; break;
                default: key = 114; break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    static
    {
        // strings[2] formats general failures and strings[3] missing classes, both taking the
        // exception and then the class name; strings[1] and strings[0] wrap the event message.
        strings = new String[] { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };

        LOG = Logger.getLogger(decode(toChars("")));

        delaySeconds = 300L;
    }
}
