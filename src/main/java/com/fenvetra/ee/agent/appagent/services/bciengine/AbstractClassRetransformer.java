/*
 * Re-runs class-file transformation on classes the JVM has already loaded, using
 * java.lang.instrument.Instrumentation and the BciEngine service taken from the agent context.
 * attach and setInstrumentation must both run before the retransform methods, which read both
 * fields without checks and return early unless setEnabled(true) was called. retransformByName
 * selects loaded classes by exact name. retransformMatching compares every loaded class with the
 * added and removed instrumentation points: it registers rules directly when each added point
 * pairs with an equivalent removed one, and otherwise collects the class for one batch
 * retransformLoaded call. Subclasses supply the actual retransformation, transformer registration
 * and the isAllowedClass veto, and can use filterClasses and sendAgentEvent.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassTarget;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ExcludedRuleMarker;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleSet;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentHostInfo;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import org.apache.log4j.Logger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractClassRetransformer
        implements Retransformer
{
    /**
     * Caps the info-level messages filterClasses writes for excluded classes; after this many,
     * each message goes to debug if debug is enabled.
     */
    protected static final int maxInfoLogs = 10;
    private static final Logger logger = Logger.getLogger(decrypt(prepareChars("")));

    protected RetransformWorker retransformWorker = new RetransformWorker(this);
    private Instrumentation instrumentation;
    private AgentContext2 agentContext;
    /**
     * Counts excluded classes reported by filterClasses and is compared with maxInfoLogs to
     * throttle logging; it keeps rising after the cap is reached.
     */
    protected volatile int infoLogCount;
    /**
     * Engine used by matchesAllTransformers to register rules; the retransform methods instead
     * fetch BciEngine from the agent context on each call.
     */
    private BciEngine engineService;
    /**
     * False by default, so retransformByName and retransformMatching do nothing until
     * setEnabled(true) is called.
     */
    private boolean enabled;
    private static final String[] strings;

    public AbstractClassRetransformer()
    {
        // Leaves the engine null until attach or setEngineService provides one.
        this(null);
    }

    public AbstractClassRetransformer(BciEngine engineService)
    {
        this.engineService = engineService;
    }

    public void attach(AgentContext2 agentContext)
    {
        this.agentContext = agentContext;
        // Replaces any engine given to the constructor with the context's BciEngine; this may be
        // null, which the retransform methods check before doing any work.
        setEngineService(this.agentContext.getService(BciEngine.class));
    }

    public void setEngineService(BciEngine engineService)
    {
        this.engineService = engineService;
    }

    public AgentContext2 getAgentContext()
    {
        return this.agentContext;
    }

    public void setInstrumentation(Instrumentation instrumentation)
    {
        this.instrumentation = instrumentation;
    }

    public Instrumentation getInstrumentation()
    {
        return this.instrumentation;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public abstract void addTransformer(ClassFileTransformer transformer);

    public abstract void registerTransformers(RetransformRequest[] requests)
            throws RetransformFailureException;

    public abstract void retransformClasses(ClassListener listener, Class[] classes)
            throws RetransformFailureException;

    public abstract void retransformLoaded(ClassListener listener, Class<?>... classes)
            throws RetransformFailureException;

    public void retransformByName(ClassListener listener, String... classesToTransform)
            throws RetransformFailureException
    {
        int flag = AgentFlags.disabledFlag;
        if (!this.enabled) {
            return;
        }

        // Collecting the names in a set collapses duplicates and makes each loaded-class check a
        // single hash lookup; the reverse loop order has no effect on the result.
        Set allClassesToTransformSet = new HashSet();
        int i = classesToTransform.length - 1;
        while (i >= 0) {
            allClassesToTransformSet.add(classesToTransform[i]);
            i--;
            if (flag != 0) {
                break;
            }
        }
        // Used only to check that the engine is available; without it the method warns and
        // retransforms nothing.
        BciEngine engineService = this.agentContext.getService(BciEngine.class);
        if (engineService == null) {
            logger.warn(strings[0]);
            return;
        }

        // Compares each loaded class's binary name (dotted form, such as java.util.HashMap) with
        // the requested names. A name loaded by two class loaders retransforms both classes, each
        // in its own retransformLoaded call, and names that are not loaded are ignored.
        Class[] loadedClasses = this.instrumentation.getAllLoadedClasses(); i = 0; int j = loadedClasses.length;
        while (i < j) {
            Class loadedClass = loadedClasses[i];
            if (allClassesToTransformSet.contains(loadedClass.getName())) {
                retransformLoaded(listener, new Class[] { loadedClass });
            }
            i++;
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * With ignorePreMain false the method returns silently while the agent is still in premain, so
     * callers pass true to force the scan during startup.
     */
    public void retransformMatching(ClassListener listener, Set<InstrumentationPoint> addedPoints, Set<InstrumentationPoint> removedPoints, boolean ignorePreMain)
            throws RetransformFailureException
    {
        int flag = AgentFlags.disabledFlag;
        if (!this.enabled) {
            return;
        }

        // With no points added or removed, no class can change, so the scan of all loaded classes
        // is skipped.
        if ((addedPoints.isEmpty()) && (removedPoints.isEmpty()))
        {
            return;
        }

        BciEngine engineService = this.agentContext.getService(BciEngine.class);
        if (engineService == null) {
            logger.warn(strings[0]);
            return;
        }

        if ((JavaAgentBootExtension.getInstance().isInPreMain()) && (!ignorePreMain)) {
            return;
        }
        try
        {
            // A set, so a class is retransformed at most once in the batch however many points
            // touch it.
            Set classesToRetransform = new HashSet();
            Class[] loadedClasses = this.instrumentation.getAllLoadedClasses();
            int i = 0; int j = loadedClasses.length;
            while (i < j)
            {
                Class clazz = loadedClasses[i];
                List transformersMatched = null;
                List transformersNotMatched = null;

                checkClass:
                {
                    // With flag zero an excluded class skips all matching below, and the only
                    // trace of it is the optional debug line.
                    if (ExcludedClassFilter.isExcludedClass(clazz))
                    {
                        if (!logger.isDebugEnabled()) {
                            break checkClass;
                        }
                        logger.debug(strings[4] + clazz.getName() + strings[2]);
                        if (flag == 0) {
                            break checkClass;
                        }
                    }

                    // Internal form, for example com.foo.Bar becomes com/foo/Bar; shouldSkipClass
                    // and the class-name lists of name-based points are compared in this form.
                    String className = clazz.getName().replace('.', '/');
                    ClassLoader classLoader = clazz.getClassLoader();

                    if ((!engineService.getRuleProvider().shouldSkipClass(className, classLoader)) || (flag != 0)) {
                        // Collects the added points whose rules match the class as it is loaded
                        // now.
                        for (Iterator iter = addedPoints.iterator(); iter.hasNext(); )
                        {
                            InstrumentationPoint traceTransformer = (InstrumentationPoint)iter.next();
                            if (matchesTransformer(clazz, classLoader, traceTransformer))
                            {
                                if (transformersMatched == null) {
                                    transformersMatched = new ArrayList();
                                }
                                transformersMatched.add(traceTransformer);
                            }

                            if (flag != 0) {
                                break;
                            }
                        }

                        // Collects removed points that cover this class. A name-based point counts
                        // as soon as its class-name list contains className, with no rule
                        // evaluation; any other point must pass matchesTransformer.
                        for (Iterator iter = removedPoints.iterator(); iter.hasNext(); )
                        {
                            InstrumentationPoint traceTransformer = (InstrumentationPoint)iter.next();
                            if (traceTransformer.isClassNameBased())
                            {
                                if (traceTransformer.getClassNames().contains(className))
                                {
                                    if (transformersNotMatched == null) {
                                        transformersNotMatched = new ArrayList();
                                    }
                                    transformersNotMatched.add(traceTransformer);

                                    if ((flag != 0) && (matchesTransformer(clazz, classLoader, traceTransformer)))
                                    {
                                        transformersNotMatched.add(traceTransformer);
                                    }
                                }
                            }
                            else if (matchesTransformer(clazz, classLoader, traceTransformer))
                            {
                                if (transformersNotMatched == null) {
                                    transformersNotMatched = new ArrayList();
                                }
                                transformersNotMatched.add(traceTransformer);
                            }

                            if (flag != 0) {
                                break;
                            }
                        }

                        // Only classes touched by at least one added or removed point are
                        // considered for retransformation.
                        if ((transformersMatched != null) || (transformersNotMatched != null))
                        {
                            // When the added and removed points pair up one-to-one as equivalents,
                            // the rules are re-registered and no bytecode change is needed.
                            // Example: added A2 matches and removed A matched, with
                            // A2.isEquivalentTo(A): allMatched is true and nothing is queued. If
                            // only A2 matches, the removed list is null, allMatched is false and
                            // the class is queued.
                            boolean allMatched = matchesAllTransformers(clazz, transformersMatched, transformersNotMatched);
                            if (!allMatched) {
                                classesToRetransform.add(clazz);
                                logUnmatchedTransformers(clazz, transformersMatched, transformersNotMatched);
                            }

                            if ((allMatched || (flag != 0)) && 
                                    (logger.isTraceEnabled())) {
                                logger.trace(String.format(strings[5], new Object[] { clazz.getName() }));
                            }
                        }
                    }
                }
                i++;
                if (flag != 0) {
                    break;
                }
            }
            if (classesToRetransform.size() > 0)
            {
                logger.info(strings[6] + classesToRetransform.size() + strings[3]);
                // All collected classes go to the subclass in one call.
                retransformLoaded(listener, (Class[])classesToRetransform.toArray(new Class[classesToRetransform.size()]));
            }
        }
        catch (RetransformFailureException failure) {
            throw failure;
        } catch (Throwable e) {
            logger.warn(strings[1] + addedPoints, e);
        }
    }

    /**
     * Returns true only when the class passes both rule levels and the subclass veto. The primary
     * rule sees a ClassContext of loader and internal name, and the secondary also sees a
     * ClassTarget carrying the engine's shouldInstrument decision. A secondary that is an
     * ExcludedRuleMarker never matches, and any throwable during matching is logged and treated as
     * no match.
     */
    private boolean matchesTransformer(Class<?> clazz, ClassLoader classLoader, InstrumentationPoint tracePoint)
    {
        try
        {
            RuleSet tracePointRuleSet = tracePoint.getRuleSet();

            if ((tracePointRuleSet.getSecondary() instanceof ExcludedRuleMarker)) {
                return false;
            }

            ClassContext classContext = new ClassContext(classLoader, clazz.getName().replace('.', '/'));

            BciEngine engineService = this.agentContext.getService(BciEngine.class);
            ClassTarget classTarget = new ClassTarget(clazz, engineService.shouldInstrument(clazz.getName()), engineService);

            if ((tracePointRuleSet.getPrimary().matches(classContext)) && (tracePointRuleSet.getSecondary().matches(classContext, classTarget)))
            {
                // A rule match can still be refused by the subclass; the refusal is logged at info
                // level.
                if (!isAllowedClass(clazz))
                {
                    logger.info(clazz + strings[7]);
                    return false;
                }

                return true;
            }
        }
        catch (Throwable t) {
            logger.warn(strings[8] + clazz + strings[9] + tracePoint, t);
        }

        return false;
    }

    /**
     * Publishes an INFO AGENT_EVENT stamped with Clock.now(), carrying the host name and address
     * as properties, through the context's event service; it needs attach to have run.
     */
    protected final void sendAgentEvent(String subtype, String summary)
    {
        Map properties = new HashMap();
        properties.put(strings[16], AgentHostInfo.getHostName());
        properties.put(strings[17], AgentHostInfo.getHostAddress());

        AgentEventData eventData = new AgentEventData(Clock.now(), NotificationSeverity.INFO, EventType.AGENT_EVENT, properties, summary);

        eventData.setSubType(subtype);
        this.agentContext.getEventContext().getEventService().publishEvent(eventData);
    }

    /**
     * Final say after a class has matched a point's rules; returning false keeps the class out of
     * that match.
     */
    protected abstract boolean isAllowedClass(Class<?> clazz);

    /**
     * Returns, in input order, the classes the engine does not exclude. For excluded ones with
     * flag zero: the first ten (infoLogCount 0 to 9 before incrementing) are logged at info. Later
     * ones are logged at debug if it is enabled. Otherwise the summary message strings[14] is
     * logged once, on the eleventh, when the counter has just become 11.
     */
    protected Class<?>[] filterClasses(Class<?>... classes)
    {
        int flag = AgentFlags.disabledFlag;
        BciEngine engineService = getAgentContext().getService(BciEngine.class);
        List classList = new ArrayList(classes.length);
        for (Class clazz : classes)
        {
            checkClass:
            {
                if (!engineService.isClassExcluded(clazz.getName()))
                {
                    classList.add(clazz);
                    if (flag == 0) {
                        break checkClass;
                    }
                }

                if (this.infoLogCount++ < maxInfoLogs) {
                    logger.info(strings[15] + clazz.getName());
                    if (flag == 0) {
                        break checkClass;
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(strings[15] + clazz.getName());
                    if (flag == 0) {
                        break checkClass;
                    }
                }

                if (this.infoLogCount == maxInfoLogs + 1) {
                    logger.info(strings[14]);
                }
            }

            if (flag != 0) {
                break;
            }
        }

        return (Class[])classList.toArray(new Class[classList.size()]);
    }

    /**
     * True only when both lists exist, have equal size and every matched point pairs with a
     * distinct equivalent removed point. Pairing is greedy on copies, so the caller's lists are
     * untouched. Example: matched [A2, B2], removed [B, A]: A2 skips B and pairs with A, B2 pairs
     * with B, tmpMatched empties, and the [removed, added] pairs are registered. Sizes 2 and 1
     * fail at once.
     */
    private boolean matchesAllTransformers(Class<?> clazz, List<InstrumentationPoint> transformersMatched, List<InstrumentationPoint> transformersNotMatched)
    {
        int flag = AgentFlags.disabledFlag;
        boolean isAllMatched = false;

        if ((transformersMatched != null) && (transformersNotMatched != null))
        {
            if (transformersMatched.size() == transformersNotMatched.size())
            {
                List tmpMatched = new ArrayList(transformersMatched);
                List tmpNotMatched = new ArrayList(transformersNotMatched);

                List<InstrumentationPoint[]> matchedPairs = new ArrayList(tmpMatched.size());

                for (Iterator iterMatched = tmpMatched.iterator(); iterMatched.hasNext(); ) {
                    InstrumentationPoint matched = (InstrumentationPoint)iterMatched.next();

                    for (Iterator iterNotMatched = tmpNotMatched.iterator(); iterNotMatched.hasNext(); ) {
                        InstrumentationPoint notMatched = (InstrumentationPoint)iterNotMatched.next();

                        if (matched.isEquivalentTo(notMatched)) {
                            iterMatched.remove();
                            iterNotMatched.remove();
                            matchedPairs.add(new InstrumentationPoint[] { notMatched, matched });
                            break;
                        }

                        if (flag != 0) {
                            break;
                        }
                    }

                    if (flag != 0) {
                        break;
                    }
                }

                if (tmpMatched.size() == 0) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(String.format(strings[13], new Object[] { clazz.getName() }));
                    }

                    // Registration goes through the engineService field set by attach or
                    // setEngineService, not through a fresh context lookup.
                    this.engineService.registerRules(clazz, matchedPairs);
                    isAllMatched = true;
                }
            }
        }

        return isAllMatched;
    }

    /**
     * Logs at info each point that is not class-name based, from both lists, with different
     * message parts marking the added side and the removed side; class-name-based points are not
     * logged.
     */
    private void logUnmatchedTransformers(Class<?> clazz, List<InstrumentationPoint> transformersMatched, List<InstrumentationPoint> transformersNotMatched)
    {
        int flag = AgentFlags.disabledFlag;
        if (transformersMatched != null) {
            for (Iterator iter = transformersMatched.iterator(); iter.hasNext(); ) {
                InstrumentationPoint matched = (InstrumentationPoint)iter.next();
                if (!matched.isClassNameBased()) {
                    logger.info(strings[10] + clazz.getName() + strings[11] + matched + "");
                }

                if (flag != 0) {
                    break;
                }
            }
        }

        if (transformersNotMatched != null) {
            for (Iterator iter = transformersNotMatched.iterator(); iter.hasNext(); ) {
                InstrumentationPoint notMatched = (InstrumentationPoint)iter.next();
                if (!notMatched.isClassNameBased()) {
                    logger.info(strings[10] + clazz.getName() + strings[12] + notMatched + "");
                }

                if (flag != 0)
                    break;
            }
        }
    }

    /**
     * Fills the strings table used across the class for log messages and event property keys;
     * index 0 is the warning logged when no BciEngine is available, and indexes 16 and 17 are the
     * host name and address keys.
     */
    static
    {
        String[] temp = new String[18];

        temp[0] = decrypt(prepareChars(""));
        temp[1] = decrypt(prepareChars(""));
        temp[2] = decrypt(prepareChars(""));
        temp[3] = decrypt(prepareChars(""));
        temp[4] = decrypt(prepareChars(""));
        temp[5] = decrypt(prepareChars(""));
        temp[6] = decrypt(prepareChars(""));
        temp[7] = decrypt(prepareChars(""));
        temp[8] = decrypt(prepareChars(""));
        temp[9] = decrypt(prepareChars(""));
        temp[10] = decrypt(prepareChars(""));
        temp[11] = decrypt(prepareChars(""));
        temp[12] = decrypt(prepareChars(""));
        temp[13] = decrypt(prepareChars(""));
        temp[14] = decrypt(prepareChars(""));
        temp[15] = decrypt(prepareChars(""));
        temp[16] = decrypt(prepareChars(""));
        temp[17] = decrypt(prepareChars(""));
        strings = temp;
    }
    /**
     * Returns the characters of the input, applying one extra XOR only when there is exactly one
     * character; empty and longer inputs pass through unchanged.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) chars[0] ^= 'Y';
        return chars; }

    // Decodes an obfuscated string constant with a repeating five-character key.
    private static String decrypt(char[] chars) {
        for (int i = 0; i < chars.length; i++) chars[i] ^= (i % 5 == 0 ? 's' : i % 5 == 1 ? '\006' : i % 5 == 2 ? '8' : i % 5 == 3 ? '\002' : 'Y');
        return new String(chars).intern();
    }
}
