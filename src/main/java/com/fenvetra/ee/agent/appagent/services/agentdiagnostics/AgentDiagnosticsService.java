/*
 * Tracks a small, capped set of live objects for memory diagnostics and keeps the memory
 * calculator's settings in step with agent configuration. The constructor wires the two object
 * senders, the member manager and a memory service, applies the initial limits, and subscribes to
 * property changes. start() must run afterwards to schedule reporting, optionally start size
 * polling and apply the first tracking specs. Tracked objects land in three identity-keyed name
 * maps that share one counter capped at 25, and each flush clears a map and gives its count back.
 * servicePropertyChanged applies runtime changes to whichever of these pieces the property
 * controls.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.util.InstanceListener;
import com.fenvetra.ee.agent.util.LogAdapter;
import com.fenvetra.ee.agent.util.ObjectSender;
import com.fenvetra.ee.agent.util.PeriodicInstanceManager;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceMap;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;
import com.fenvetra.ee.util.memory.ReportingMemoryListener;
import com.fenvetra.ee.util.memory.MemoryCalculator;
import com.fenvetra.ee.util.memory.MemoryService;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.CancellableTask;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

public class AgentDiagnosticsService  implements AgentComponent, InstanceListener, DiagnosticsService {

    /**
     * Built when the class initialises, before LOG and every other static below, so all messages
     * and property names are ready before any method runs; entries are picked only by index, and
     * the same index always names the same property.
     */
    private static final String[] decodedStrings = new String[] {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    private static final String keySuffix =
             xorDecode(toXorChars(""))
            ;
    private static final String keyPrefix = xorDecode(toXorChars(""));

    private static final Logger LOG = Logger.getLogger( xorDecode(toXorChars("")));
    /**
     * A single cap for objects, instances and members together, because all three maps count
     * against trackedCount.
     */
    private static final int MAX_TRACKED = 25;
    private static final int DEFAULT_MEASURE_INTERVAL = 10;

    /**
     * Static and shared by every instance; each track method adds one, and each flush or filter
     * change subtracts the size of the map it clears.
     */
    private static AtomicInteger trackedCount = new AtomicInteger(0);

    /**
     * Identity comparisons mean two distinct but equal objects get separate entries, and an
     * object's own equals or hashCode never runs on lookup.
     */
    private static Map<Object, String> objectNames = new ReferenceMap<Object, String>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
    private static Map<Object, String> instanceNames = new ReferenceMap<Object, String>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
    /**
     * Unlike the two static maps, this one belongs to a single service instance, which is why
     * getMemberNames needs the instance.
     */
    private Map<Object, String> memberNames = new ReferenceMap<Object, String>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

    /**
     * Replaced whole by setClassFilter rather than changed in place; volatile so trackInstance
     * sees either the old set or the new one, never a half-filled one.
     */
    private static volatile Set<String> classFilter = new HashSet<String>();
    /**
     * This set object is handed to memoryReporter in the constructor, so setIgnoredNames refills
     * it rather than assigning a new one.
     */
    private static Set<String> ignoredNames = new HashSet<String>();

    private AgentContext context;
    private Map<String,String> config;

    private ObjectSender objectSender;
    private ObjectSender referenceSender;
    private PeriodicInstanceManager instanceManager;
    private MemoryMetricReporter memoryReporter;
    private SizeMonitorTask sizeMonitor;
    /**
     * volatile because servicePropertyChanged may change it while other threads read it.
     */
    private volatile boolean profilingEnabled =
            SizeMonitorTask.collectionEnabled;
    private CancellableTask pollingHandle;
    private MemoryService memoryService;
    private MemoryCalculator memoryCalculator;

    /**
     * Requires context to also be an AgentContext2, because the memory service is built from its
     * Instrumentation.
     */
    public AgentDiagnosticsService(AgentContext context, Map<String, String> config) {
        this.context = context;
        this.config = config;

        BciEngine engine = context.getService(BciEngine.class);

        objectSender = new ObjectSender(engine, InvokedObjectTracker.class);
        referenceSender = new ObjectSender(engine, ReturnValueTracker.class);

        // The scheduler and this listener are passed in here; the member spec is applied straight
        // afterwards.
        instanceManager = new PeriodicInstanceManager(
                engine, 
                context.getScheduler(), 
                this);

        // The same property is later routed to flushMembers, which also clears memberNames before
        // reconfiguring.
        instanceManager.configure(config.get(  decodedStrings[21]));

        LogAdapter bciEngineLog = new LogAdapter(Logger.getLogger(
            decodedStrings[16]));


        ReportingMemoryListener reportingListener =
                new ReportingMemoryListener(
                    bciEngineLog,
                    context.getKernel().getLogsDir());

        memoryService = new MemoryService(
                ((AgentContext2)context).getInstrumentation(),
                bciEngineLog,
                MemoryCalculatorFactory.CalculatorType.ADVANCED);
        // Must be set before setMaxErrors and setQueueDepth run below, since both push their
        // values into it.
        memoryCalculator = memoryService.getCalculator();

        DiagnosticsState.setEnabled(
                Boolean.parseBoolean(config.get(  decodedStrings[17])));

        DiagnosticsState.setCalculatorType(config.get(  decodedStrings[14]));
        setMemoryCalculatorType(config.get(  decodedStrings[14]));

        // Missing or non-numeric values fall back to 500000 in both helpers.
        setMaxErrors(config.get(  decodedStrings[10]));
        setQueueDepth(config.get(  decodedStrings[12]));

		memoryCalculator.addAlertListener(reportingListener);
        memoryCalculator.addEventListener(reportingListener);

        // Gets the live name maps and ignore set, not snapshots, so later flushes and filter
        // changes show up in its reports.
        memoryReporter = new MemoryMetricReporter( context, objectNames, instanceNames, memberNames, ignoredNames, memoryService);
        sizeMonitor = new SizeMonitorTask();

        setClassFilter(config.get(  decodedStrings[8]));

        // Every name in this list has a matching branch in servicePropertyChanged; a name left out
        // here would never reach that method through this registration.
        String[] propNames = new String[]{
                decodedStrings[17],
                decodedStrings[1],
                decodedStrings[10],
                decodedStrings[12],
                decodedStrings[15],
                decodedStrings[21],
                decodedStrings[8],
                decodedStrings[11],
                decodedStrings[20],
                decodedStrings[18],
                decodedStrings[13],
                decodedStrings[14],
                decodedStrings[19]
        };

        context.getKernel().getConfigManager()
                .registerConfigPropertyChangeListener(
                     decodedStrings[9],
                        propNames, this);

        // First runs 60 seconds after construction and then every 60 seconds, even before start()
        // is called.
        context.getScheduler().schedule(new ReportTask(this), 60, 60, AgentTimeUnit.SECONDS);
    }

    /**
     * Order matters: the measure interval and reporter are set first, then polling, then the
     * initial specs, and the state is marked active only once all of that is done.
     */
    public void start() {

        reschedule();
        if (profilingEnabled) {
            startPolling();
        }

        flushInstances(config.get(  decodedStrings[15]));
        flushObjects(config.get(  decodedStrings[11]));

        setIgnoredNames(config.get(  decodedStrings[18]));
        DiagnosticsState.setActive(true);
        LOG.info(decodedStrings[28] +
                DiagnosticsState.getCurrentSettings() + decodedStrings[29] +
                DiagnosticsState.getCurrentLimits() +  "");

    }

    /**
     * A null or empty spec leaves the set empty, which trackInstance treats as accepting every
     * class. Blank tokens are skipped.
     */
    private void setClassFilter(String filters) {
        Set<String> classNames = new HashSet<String>();
        if (!StringUtils.isEmpty(filters)) {
            StringTokenizer tokenizer = new StringTokenizer(filters,  "");
            while (tokenizer.hasMoreTokens()) {
                String current = tokenizer.nextToken().trim();
                if (!StringUtils.isEmpty(current)) {
                    classNames.add(current);
                }
            }
        }

        classFilter = classNames;

        // Instances tracked under the old filter are dropped and their count returned, so
        // instances matching the new filter can fill those slots.
        trackedCount.getAndAdd(-1 * instanceNames.size());
        instanceNames.clear();
        LOG.info(decodedStrings[33] + classFilter +   decodedStrings[32]);

    }

    /**
     * Each name is wrapped by decorateName so it has the same form as the values stored in the
     * three name maps.
     */
    private void setIgnoredNames(String ignoreable) {
        Set<String> names = new HashSet<String>();
        if (!StringUtils.isEmpty(ignoreable)) {
            StringTokenizer tokenizer = new StringTokenizer(ignoreable,  "");
            while (tokenizer.hasMoreTokens()) {
                String current = tokenizer.nextToken().trim();
                if (!StringUtils.isEmpty(current)) {
                    names.add(decorateName(current));
                }
            }
        }

        ignoredNames.clear();
        ignoredNames.addAll(names);

        LOG.info(  decodedStrings[0] + ignoredNames);
    }

    private void setMaxErrors(String value) {
        int maxErrors = StringUtils.toIntOrDefault(value, 500000);
        DiagnosticsState.setMaxErrors(maxErrors);
        memoryCalculator.setMaxErrors(maxErrors);
    }

    private void setQueueDepth(String depth) {
        int queueDepth = StringUtils.toIntOrDefault(depth, 500000);
        DiagnosticsState.setQueueDepth(queueDepth);
        memoryCalculator.setQueueDepth(queueDepth);
    }

    /**
     * Clears before reconfiguring, so the tracked objects are dropped even if configure then
     * throws. Any exception is logged as a warning and goes no further.
     */
    private void flushObjects(String spec) {
        try {
            LOG.info( decodedStrings[24] + spec +  "");
            if (objectNames.size() > 0) {
                LOG.info( decodedStrings[23] + objectNames);
                trackedCount.getAndAdd(-1 * objectNames.size());
                objectNames.clear();
            }

            objectSender.configure(spec);
        } catch (Exception e) {
            LOG.warn( decodedStrings[22], e);
        }
    }

    /**
     * Static so it can be called without a service reference. The first sighting of an object
     * records its decorated simple class name; later sightings and anything beyond the shared cap
     * are ignored. For example, with 25 items already tracked, nothing is added until a flush
     * lowers the count.
     */
    public static void trackObject(Object accepted) {
        if (objectNames.get(accepted) == null) {
            if (trackedCount.get() < MAX_TRACKED) {
                LOG.info( decodedStrings[4] + accepted.getClass().getName() +  "" +
                            System.identityHashCode(accepted) +  "");

                objectNames.put(
                        accepted,
                        decorateName(accepted.getClass().getSimpleName()));

                trackedCount.incrementAndGet();
            }
        }
    }

    /**
     * Unlike flushObjects, this reconfigures the sender first, so if configure throws, the
     * instance map and count are left as they were.
     */
    private void flushInstances(String spec) {
        try {
            LOG.info( decodedStrings[31] + spec +  "");
            referenceSender.configure(spec);
            LOG.info( decodedStrings[30] + instanceNames);
            trackedCount.getAndAdd(-1 * instanceNames.size());
            instanceNames.clear();
        } catch (Exception e) {
            LOG.warn( decodedStrings[22], e);
        }
    }

    /**
     * An instance is added only if three things hold: it is not tracked yet, its full class name
     * passes the filter (or the filter is empty), and the shared cap has room.
     */
    public static void trackInstance(Object accepted) {
        if (instanceNames.get(accepted) == null) {
            if (  (classFilter.size() == 0 || classFilter.contains(accepted.getClass().getName()))) {
                if (trackedCount.get() < MAX_TRACKED) {
                    LOG.info( decodedStrings[2] + accepted.getClass().getName() +  "" +
                            System.identityHashCode(accepted) +  "");
                    instanceNames.put(
                            accepted,
                    decorateName(accepted.getClass().getSimpleName()));

                    trackedCount.incrementAndGet();
                }
            }
        }
    }

    /**
     * Failures here are logged at info level, not as warnings like the other flush methods.
     */
    private void flushMembers(String spec) {
        try {
            LOG.info( decodedStrings[5] + spec);
            LOG.info( decodedStrings[7] + instanceNames);
            trackedCount.getAndAdd(-1 * memberNames.size());
            memberNames.clear();
            instanceManager.configure(spec);
        } catch (Exception e) {
            LOG.info( decodedStrings[6], e);
        }
    }

    /**
     * The key is the field's value object, so the same object reached through two fields is
     * tracked only once, under the first name seen.
     */
    public void trackMember(Object object, String declaringType, String field) {
        if (memberNames.get(object) == null) {
            if (trackedCount.get() < MAX_TRACKED) {
                LOG.info(
                        decodedStrings[3]
                        + declaringType +  ""
                        + field +  ""
                        + System.identityHashCode(object) +  "");
                StringBuilder buffer = new StringBuilder();
                // Keeps only the text after the last dot: "com.acme.Order" with field "items"
                // gives "Order.items". With no dot, lastIndexOf returns -1 and the whole type name
                // is kept.
                buffer.append(declaringType.substring(declaringType.lastIndexOf('.') + 1, declaringType.length()))
                    .append('.').append(field);

                memberNames.put(
                        object,
                        decorateName(buffer.toString()));

                trackedCount.incrementAndGet();
            }
        }
    }

    // Wraps a name in the fixed prefix and suffix used as tracking keys.
    private static String decorateName(String name) {
        StringBuilder buffer = new StringBuilder(keyPrefix);
        buffer.append(name).append(keySuffix);
        return buffer.toString();

    }


    /**
     * Sets the measure interval, defaulting to 10, and then schedules memoryReporter every 60
     * seconds after a 60-second delay.
     */
    private void reschedule() {
        DiagnosticsState.setMeasureInterval(StringUtils.toIntOrDefault(
            config.get(  decodedStrings[1]), DEFAULT_MEASURE_INTERVAL));

        // schedule periodic reporting
        context.getScheduler().scheduleCancellable(
                memoryReporter, 60, 60, AgentTimeUnit.SECONDS);

    }

    /**
     * Any earlier polling schedule is cancelled first, so enabling this again keeps one polling
     * task scheduled from here, not two.
     */
    private void startPolling() {
        if (pollingHandle != null) {
            pollingHandle.cancel(false);
        }

        pollingHandle = context.getScheduler().scheduleCancellable(
                sizeMonitor,
                SizeMonitorTask.intervalSeconds,
                SizeMonitorTask.intervalSeconds,
                AgentTimeUnit.SECONDS);
    }

    /**
     * The name is trimmed before the enum lookup, but DiagnosticsState is given the untrimmed
     * value. An unknown name throws IllegalArgumentException, which is swallowed, so the
     * calculator keeps its current type.
     */
    private void setMemoryCalculatorType(String type) {
        if (!StringUtils.isEmpty(type)) {
            try {
                MemoryCalculatorFactory.CalculatorType enumType =
                        MemoryCalculatorFactory.CalculatorType.valueOf(type.trim());

                DiagnosticsState.setCalculatorType(type);

                memoryService.setCalculatorType(enumType);
            } catch (IllegalArgumentException e) { }
        }
    }

    /**
     * Properties are checked one at a time and the first match returns; a name that matches no
     * branch changes nothing.
     */
    public void servicePropertyChanged(
            String servName,
            String propName,
            String propVal) {
        LOG.info(decodedStrings[27] + servName +
                decodedStrings[26] + propName +
                decodedStrings[25] + propVal);

        if (propName.equals( decodedStrings[17])) {
            DiagnosticsState.setEnabled(Boolean.parseBoolean(propVal));
            return;
        }

        if (propName.equals(decodedStrings[1])) {
            DiagnosticsState.setMeasureInterval(StringUtils.toIntOrDefault(propVal, DEFAULT_MEASURE_INTERVAL));
            return;
        }

        if (propName.equals(
                decodedStrings[11])) {
            flushObjects(propVal);
            return;
        }

        if (propName.equals(
                decodedStrings[15])) {
            flushInstances(propVal);
            return;
        }
        if (propName.equals(
                decodedStrings[21])) {
            flushMembers(propVal);
            return;
        }

        if (propName.equals(decodedStrings[10])) {
            setMaxErrors(propVal);
            return;
        }


        if (propName.equals(decodedStrings[8])) {
            setClassFilter(propVal);
            return;
        }


        if (propName.equals(decodedStrings[14])) {
            setMemoryCalculatorType(propVal);
            return;
        }

        if (propName.equals(decodedStrings[12])) {
            setQueueDepth(propVal);
            return;
        }


        if (propName.equals(decodedStrings[18])) {
            setIgnoredNames(propVal);
            return;
        }

        // Tracking and reporting flags go both to DiagnosticsState and to the calculator, so the
        // two always hold the same value.
        if (propName.equals(decodedStrings[20])) {
            DiagnosticsState.setTrackingEnabled(Boolean.parseBoolean(propVal));
            memoryCalculator.setTrackingEnabled(Boolean.parseBoolean(propVal));
            return;
        }

        if (propName.equals(decodedStrings[13])) {
            DiagnosticsState.setReportingEnabled(Boolean.parseBoolean(propVal));
            memoryCalculator.setReportingEnabled(Boolean.parseBoolean(propVal));
            return;
        }

        // A value that doesn't parse falls back to SizeMonitorTask.collectionEnabled. True
        // restarts polling; false cancels the current schedule if there is one.
        if (propName.equals(decodedStrings[19])) {
            profilingEnabled = StringUtils.toBooleanOrDefault(
                    propVal, SizeMonitorTask.collectionEnabled);

            if (profilingEnabled) {
                startPolling();
                return;
            }

            if (pollingHandle != null) {
                pollingHandle.cancel(false);
            }
        }

    }

    /**
     * Returns the live static map itself, so callers see and affect the same entries that the
     * track and flush methods use.
     */
    static Map getObjectNames() {
        return objectNames;
    }

    static Map getInstanceNames() {
        return instanceNames;
    }

    /**
     * Static but needs an instance, because memberNames is a per-instance field.
     */
    static Map getMemberNames(AgentDiagnosticsService that) {
        return that.memberNames;
    }

    static AtomicInteger getTrackedCount() {
        return trackedCount;
    }

    /**
     * toCharArray gives a new array, so xorDecode can change it in place without touching the
     * string. Only an input of exactly one character is XORed with 0x12 here; longer inputs pass
     * through unchanged.
     */
    private static char[] toXorChars(String str)
    {
        char[] result = str.toCharArray();

        if (result.length == 1)
        {
            result[0] ^= 0x12;
        }

        return result;
    }

    // Reverses the repeating five-key XOR applied to the string constants.
    private static String xorDecode(char[] data)
    {
        for (int i = 0, len = data.length; i < len; i++)
        {
            char c = data[i];

            // The key depends on position modulo 5: characters at indexes 0, 5, 10 and so on use
            // 0x1, those at 1, 6, 11 use 0x31, and so on, with index 4 and every fifth after it
            // using 0x12.
            switch (i % 5)
            {
                case 0:
                    c ^= 0x1;
                    break;
                case 1:
                    c ^= 0x31;
                    break;
                case 2:
                    c ^= 0x44;
                    break;
                case 3:
                    c ^= 0x7d;
                    break;

                default:
                    c ^= 0x12;
                    break;
            }

            data[i] = c;
        }

        // Interning means equal decoded values share one String instance.
        return new String(data).intern();
    }

}
