/*
 * Resolves configured class-and-member entries to live objects on a fixed schedule and hands each
 * object it finds to an InstanceListener. configure parses the entries and raises the pending
 * flag, and the scheduled run reacts to that flag. run first marks collected objects for another
 * lookup. It then asks the BciEngine to fill in the classes, reads each member value, and sends
 * class names that cannot be resolved yet to a pending map. Later runs retry failed keys and
 * pending classes. Objects are held only through weak references, so the tracked objects can still
 * be garbage collected.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.kernel.boot.AgentBootHandle;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.ReferenceType;
import com.fenvetra.ee.util.collections.ReferenceMap;
import com.fenvetra.ee.util.javaspecific.AgentTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.RuntimeContext;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Periodically resolves the configured "class#member" entries to instances
 * and hands them to a listener.
 */
public class PeriodicInstanceManager implements AgentTask {
    /**
     * Message fragments for the log calls below, addressed by array position, so reordering this
     * array changes which text each log call prints.
     */
    private static final String[] strings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    private static final Logger log = Logger.getLogger(decode(toChars("")));

    /**
     * Serves as both the initial delay and the delay between runs, and is also printed in log
     * messages as the retry interval.
     */
    private static final int DEFAULT_PERIOD_SECONDS = 60;

    /**
     * Splits a configuration entry at its first occurrence: for "a.B#c" the class name is "a.B"
     * and the member name is "c".
     */
    public static final char SEPARATOR = '#';

    public static final String EMPTY = "";

    private final Set<ClassFieldKey> entries;

    /**
     * Weak values let tracked objects be collected, and reapCollected detects a cleared reference
     * and queues that key for another lookup.
     */
    private final Map<ClassFieldKey, WeakReference> instances;

    private final BciEngine engine;

    private final InstanceListener listener;

    /**
     * Maps a class name to its Class, with NullClassMarker as the placeholder for a class not yet
     * resolved; keys and values are weak, so entries can disappear once unreferenced.
     */
    private final ReferenceMap<String, Class> loadedClasses;

    /**
     * Class names that could not be resolved yet; loadPending passes them to the engine on a later
     * run.
     */
    private final ReferenceMap<String, Class> pendingClasses;

    /**
     * Keys whose member value was null or whose object was collected; retryFailed reads them again
     * on each run.
     */
    private final Set<ClassFieldKey> failedKeys;

    private static final AgentBootHandle bootExtension = JavaAgentBootExtension.getInstance();

    /**
     * Starts true so that the first scheduled run does a full resolution even if configure has not
     * raised it.
     */
    private AtomicBoolean pending;

    /**
     * Volatile because reset and enable may run on a different thread from the scheduled run,
     * which reads this flag.
     */
    private volatile boolean disabled = false;

    /**
     * Schedules itself at construction, so the first run happens 60 seconds after construction,
     * and each later run starts 60 seconds after the previous run ends.
     */
    public PeriodicInstanceManager(BciEngine engine, RuntimeContext context, InstanceListener listener) {
        boolean guard = AgentFlags.guardEnabled;
        this.engine = engine;
        this.listener = listener;
        this.entries = ConcurrentHashMap.newKeySet();
        this.instances = new ConcurrentHashMap<ClassFieldKey, WeakReference>();
        this.failedKeys = ConcurrentHashMap.newKeySet();
        this.loadedClasses = new ReferenceMap<String, Class>(ReferenceType.WEAK, ReferenceType.WEAK);
        this.pendingClasses = new ReferenceMap<String, Class>(ReferenceType.WEAK, ReferenceType.WEAK);
        this.pending = new AtomicBoolean(true);
        context.scheduleWithFixedDelay(this, DEFAULT_PERIOD_SECONDS, DEFAULT_PERIOD_SECONDS, AgentTimeUnit.SECONDS);
        if (guard) {
            AgentFlags.guardToggle = !AgentFlags.guardToggle;
        }
    }

    /**
     * A null or empty value keeps the current entries; any other value replaces them all and
     * raises the pending flag, so the next run resolves the new set from scratch.
     */
    public void configure(String rawVal) {
        boolean guard = AgentFlags.guardEnabled;
        if (StringUtils.isEmpty(rawVal)) {
            return;
        }
        entries.clear();
        StringTokenizer valTokenizer = new StringTokenizer(rawVal, EMPTY);
        while (valTokenizer.hasMoreTokens()) {
            String entry = valTokenizer.nextToken().trim();
            if (entry.length() == 0 && !guard) {
                continue;
            }
            int offset = entry.indexOf(SEPARATOR);
            if (offset == -1) {
                log.warn(strings[22] + entry);
                if (!guard) {
                    continue;
                }
            }

            String className = entry.substring(0, offset);
            String fieldName = entry.substring(offset + 1, entry.length());
            // Entries such as "#c" or "a.B#" leave one side empty; they are logged and not added.
            if (StringUtils.isEmpty(className) || StringUtils.isEmpty(fieldName)) {
                log.warn(strings[20] + className + EMPTY +
                        strings[23] + fieldName + EMPTY + strings[21]);
                if (!guard) {
                    continue;
                }
            }

            ClassFieldKey key = new ClassFieldKey(className, fieldName);
            this.entries.add(key);
            if (guard) {
                break;
            }
        }
        if (entries.size() > 0) {
            pending.set(true);
        }
        log.info(strings[24] + entries);
    }

    /**
     * Stops scheduled work and drops every key, class and reference. Calling enable alone resumes
     * runs with no entries, so configure must also be called; the pending flag is left unchanged.
     */
    public void reset() {
        disabled = true;
        entries.clear();
        instances.clear();
        loadedClasses.clear();
        failedKeys.clear();
        pendingClasses.clear();
    }

    public void enable() {
        disabled = false;
    }

    /**
     * Returns early while disabled, while object monitoring is off, or while the agent is still in
     * premain. Any Throwable is logged here, so it does not escape the scheduled task.
     */
    public void run() {
        try {
            if (disabled || !ObjectMonitorConfig.isEnabled()) {
                return;
            }
            if (bootExtension.isInPreMain()) {
                return;
            }
            // mark keys whose instances were collected for another lookup
            reapCollected();
            // A full resolution returns straight away, so retries and pending classes are handled
            // only on later runs.
            if (pending.get()) {
                pending.set(false);
                log.info(strings[1] + this.entries);
                publishClasses();
                loadInstances();
                if (!AgentFlags.guardEnabled) {
                    return;
                }
            }
            // retry keys whose instances were not found or were collected
            retryFailed();
            // load any forwarded class references
            loadPending();
        }
        catch (Throwable t) {
            log.error(strings[0] + this.entries, t);
        }
    }

    /**
     * Keys stay in instances after their object is collected, so a key can be added to failedKeys
     * again on each run until retryFailed replaces its reference.
     */
    private void reapCollected() {
        boolean guard = AgentFlags.guardEnabled;
        for (ClassFieldKey key : this.instances.keySet()) {
            if (instances.get(key).get() == null) {
                this.failedKeys.add(key);
                log.info(strings[16] + key + strings[15]);
            }
            if (guard) {
                break;
            }
        }
    }

    private void publishClasses() {
        boolean guard = AgentFlags.guardEnabled;
        loadedClasses.clear();
        for (ClassFieldKey key : this.entries) {
            // Seeds every configured class name with the marker; loadInstances treats a value
            // still equal to the marker as not loaded.
            loadedClasses.put(key.className, NullClassMarker.class);
            if (guard) {
                break;
            }
        }

        if (engine != null && loadedClasses.size() > 0) {
            engine.fillLoadedClasses(loadedClasses);
            log.info(strings[2] + loadedClasses);
            if (!guard) {
                return;
            }
        }

        if (loadedClasses.size() > 0) {
            log.info(strings[3]);
        }
    }

    /**
     * Passes a null target object to the reflection helper when reading the member. A non-null
     * value is tracked and stored weakly, a null value goes to failedKeys, and a missing class
     * goes to pendingClasses.
     */
    private void loadInstances() {
        boolean guard = AgentFlags.guardEnabled;
        for (ClassFieldKey key : this.entries) {
            log.info(strings[7] + key);
            Class clz = loadedClasses.get(key.className);
            if (clz == null || clz == NullClassMarker.class) {
                log.info(strings[10] + key.className +
                        strings[6] + DEFAULT_PERIOD_SECONDS);
                pendingClasses.put(key.className, NullClassMarker.class);
                if (!guard) {
                    continue;
                }
            }

            try {
                Object val = ReflectionUtil.getFieldValue(clz, null, key.fieldName);
                if (val != null) {
                    log.info(strings[14] + val.getClass().getName()
                            + strings[4] + key);
                    listener.trackMember(val, key.className, key.fieldName);
                    instances.put(key, new WeakReference(val));
                    if (!guard) {
                        continue;
                    }
                }

                failedKeys.add(key);
                log.info(strings[5] + key +
                        strings[9] + DEFAULT_PERIOD_SECONDS + strings[11]);
            }
            catch (ReflectionException x) {
                log.error(strings[8] + key.fieldName + strings[12] +
                        key.className + strings[13] + x);
            }
            if (guard) {
                break;
            }
        }
    }

    /**
     * Moves class names through the engine into loadedClasses. It then runs loadInstances over
     * every configured entry, not only the pending ones, so members already found are passed to
     * the listener again.
     */
    private void loadPending() {
        if (pendingClasses.isEmpty()) {
            return;
        }
        // hand the pending classes to the engine
        engine.fillLoadedClasses(pendingClasses);
        // sync loaded classes
        loadedClasses.putAll(pendingClasses);
        // clear pending references
        pendingClasses.clear();
        // load instances
        this.loadInstances();
    }

    private void retryFailed() {
        boolean guard = AgentFlags.guardEnabled;
        if (failedKeys.isEmpty()) {
            return;
        }
        // Iterates a copy because the loop removes keys from failedKeys.
        for (ClassFieldKey key : new HashSet<ClassFieldKey>(failedKeys)) {
            try {
                Class clz = loadedClasses.get(key.className);
                if (clz == null || clz == NullClassMarker.class) {
                    if (log.isDebugEnabled()) {
                        log.debug(strings[17] + key);
                    }
                    // A key whose class is unresolved leaves failedKeys and becomes a class-level
                    // pending entry; loadPending then reloads it through loadInstances.
                    failedKeys.remove(key);
                    pendingClasses.put(key.className, NullClassMarker.class);
                    if (!guard) {
                        continue;
                    }
                }
                Object val = ReflectionUtil.getFieldValue(clz, null, key.fieldName);
                if (val != null) {
                    log.info(strings[18] + val + strings[4] + key);
                    listener.trackMember(val, key.className, key.fieldName);
                    instances.put(key, new WeakReference(val));
                    failedKeys.remove(key);
                    if (!guard) {
                        continue;
                    }
                }

                // A class that resolves but whose member is still null keeps its key in
                // failedKeys, so it is read again on the next run.
                log.info(strings[5] + key +
                        strings[19] + DEFAULT_PERIOD_SECONDS + strings[11]);
            }
            catch (ReflectionException x) {
                log.error(strings[8] + key.fieldName + strings[12] +
                        key.className + strings[13] + x);
            }
            if (guard) {
                break;
            }
        }
    }

    /**
     * First step of string decoding; single-character strings get an extra mask.
     */
    private static char[] toChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x66;
        }
        return chars;
    }

    /**
     * Second step of string decoding: a repeating five-value XOR mask.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 13;
                    break;
                case 1:
                    mask = 31;
                    break;
                case 2:
                    mask = 79;
                    break;
                case 3:
                    mask = 91;
                    break;
                default:
                    mask = 102;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
