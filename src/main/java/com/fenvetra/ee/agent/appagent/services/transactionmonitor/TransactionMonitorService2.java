package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.ClassLoadListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorSyncer;
import com.fenvetra.ee.agent.appagent.services.bciengine.RetransformFailureException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciRuntimeException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassTarget;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ExcludedRuleMarker;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.LoaderScopedRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MemberDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleSet;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxCounterService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.CancellableTask;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class TransactionMonitorService2
extends InterceptorSyncer
implements AgentComponent,
ClassLoadListener {
    private static final Logger LOG;
    private static final int INITIAL_DELAY_MS = 300000;
    private static final int REFRESH_PERIOD_MS = 900000;
    private static final String REGISTRY_KEY;
    private volatile int scanBudgetMillis = 100;
    private volatile int refreshDelaySeconds = 5;
    private static final String agentClassLoaderName;
    private static final String secondaryClassLoaderName;
    private boolean firstRun = true;
    private final Instrumentation instrumentation;
    private final BciEngine engine;
    private final Set<String> failedClassNames;
    private final AtomicBoolean enabled;
    private String lastConfigValue;
    private CancellableTask refreshTask;
    private CancellableTask scanTask;
    private final AtomicBoolean pendingRefresh;
    private final AtomicReference<Map<String, String>> pendingClassNames;
    private volatile boolean started;
    private final BindingConfigStore transactionRegistry;
    private JmxCounterService metricsCounter;
    private boolean metricsLookupFailed;
    private int lastMetricsValue;
    Map<InstrumentationPoint, Map<String, Set<InstrumentationPoint>>> classPointsByPoint;
    private static final String[] strings;

    public TransactionMonitorService2(Instrumentation instrumentation, BciEngine engine, BindingConfigStore transactionRegistry) {
        super(LOG, engine, false);
        this.failedClassNames = Collections.synchronizedSet(new HashSet());
        this.enabled = new AtomicBoolean(true);
        this.pendingRefresh = new AtomicBoolean(false);
        this.pendingClassNames = new AtomicReference<Map<String, String>>(new ConcurrentHashMap());
        this.started = false;
        this.classPointsByPoint = new HashMap<InstrumentationPoint, Map<String, Set<InstrumentationPoint>>>();
        this.instrumentation = instrumentation;
        this.engine = engine;
        this.transactionRegistry = transactionRegistry;
        this.setReplaceMode(true);
    }

    @Override
    public void start(AgentContext2 agentContext) {
        this.started = true;
        if (this.isMonitoringEnabled()) {
            this.scheduleRefresh(INITIAL_DELAY_MS, REFRESH_PERIOD_MS);
            if (this.engine.isRetransformEnabled()) {
                return;
            }
            LOG.info(strings[29]);
            return;
        }
        LOG.info(strings[28]);
    }

    private void scheduleRefresh(int delay, int period) {
        if (this.refreshTask != null) {
            this.refreshTask.cancel(false);
            this.refreshTask = null;
        }
        this.clearPending();
        LOG.info(strings[2] + period + strings[3]);
        this.refreshTask = AgentConfiguration.getScheduler().scheduleAtFixedRate(new RefreshTask(this), delay, period, AgentTimeUnit.MILLISECONDS);
    }

    public void setEnabled(boolean enable) {
        if (!this.enabled.get() && enable) {
            this.scheduleRefresh(INITIAL_DELAY_MS, REFRESH_PERIOD_MS);
        }
        this.enabled.set(enable);
        if (!this.enabled.get()) {
            if (this.refreshTask != null) {
                LOG.info(strings[27]);
                this.refreshTask.cancel(true);
                this.refreshTask = null;
            }
            if (this.scanTask != null) {
                LOG.info(strings[26]);
                this.scanTask.cancel(true);
                this.scanTask = null;
            }
        }
    }

    private void recordPoints(String className, InstrumentationPoint matchingPoint, Set<InstrumentationPoint> points) {
        Map<String, Set<InstrumentationPoint>> pointMap = this.classPointsByPoint.get(matchingPoint);
        if (pointMap == null) {
            pointMap = new HashMap();
            this.classPointsByPoint.put(matchingPoint, pointMap);
        }
        pointMap.put(className, points);
    }

    private synchronized void refresh(Set<InstrumentationPoint> activePoints) {
        if (!this.enabled.get()) {
            return;
        }
        if (!this.isMonitoringEnabled()) {
            return;
        }
        if (!JavaAgentBootExtension.getInstance().getBootServiceProvider().getRegistration().isRegistered()) {
            return;
        }
        if (this.scanTask != null) {
            return;
        }
        Map<String, String> tempPending = this.pendingClassNames.getAndSet(new ConcurrentHashMap<String, String>());
        boolean startup = this.pendingRefresh.getAndSet(false);
        if (this.firstRun) {
            startup = true;
            tempPending.clear();
            this.firstRun = false;
        }
        int metricsDelta = this.computeMetricsDelta();
        if (tempPending.size() == 0 && metricsDelta == 0 && !startup) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[14]);
            }
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(strings[12] + tempPending.size() + strings[11] + startup);
        }
        HashSet tempClasses = new HashSet();
        HashSet tempPoints = new HashSet();
        boolean removed = false;
        Iterator iterator = this.classPointsByPoint.keySet().iterator();
        while (iterator.hasNext()) {
            InstrumentationPoint point = (InstrumentationPoint)iterator.next();
            if (!activePoints.contains(point)) {
                // The point is no longer active: drop everything it produced
                Map<String, Set<InstrumentationPoint>> pointMap = this.classPointsByPoint.get(point);
                if (pointMap != null) {
                    for (Set<InstrumentationPoint> setPoint : pointMap.values()) {
                        this.engine.getRuleProvider().removePoints(setPoint);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(strings[10] + point);
                        }
                        removed = true;
                    }
                }
                iterator.remove();
            } else {
                Map<String, Set<InstrumentationPoint>> pointMap = this.classPointsByPoint.get(point);
                if (pointMap != null) {
                    tempClasses.addAll(pointMap.keySet());
                    for (Set<InstrumentationPoint> setPoint : pointMap.values()) {
                        tempPoints.addAll(setPoint);
                    }
                }
            }
        }
        ClassScanTask task = new ClassScanTask(this, this.instrumentation.getAllLoadedClasses(), tempPending, tempClasses, activePoints, startup, removed, tempPoints);
        this.scanTask = AgentConfiguration.getScheduler().scheduleAtFixedRate(task, 0L, this.refreshDelaySeconds, AgentTimeUnit.SECONDS);
        if (LOG.isDebugEnabled()) {
            LOG.debug(strings[9] + this.refreshDelaySeconds + strings[13]);
        }
    }

    private int processScanTask(ClassScanTask task) {
        int count;
        Set<InstrumentationPoint> points = task.points;
        Map pendingClasses = task.pendingClasses;
        Set excluded = task.knownClasses;
        boolean startupScan = task.fullScan;
        boolean changed = task.changed;
        Class<?>[] classes = task.classes;
        ClassContext classContext = new ClassContext(null, null);
        Set<InstrumentationPoint> retransform = task.retransformPoints;
        long startTime = System.currentTimeMillis();
        for (count = 0; task.index < classes.length; ++task.index) {
            Class<?> clazz = classes[task.index];
            // Yield once the time budget is used up; the task resumes from task.index later
            if (task.index % 50 == 0 && System.currentTimeMillis() - startTime > this.scanBudgetMillis) {
                task.changed = changed;
                return count;
            }
            if (!this.isScannable(clazz)) continue;
            String className = clazz.getName();
            classContext.setClass(clazz);
            if (!startupScan && pendingClasses.get(className) == null && clazz.getClassLoader() != null) continue;
            if (excluded.contains(className)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(strings[25] + clazz.getName());
                }
                continue;
            }
            if (this.failedClassNames.contains(className)) continue;
            if (clazz.getClassLoader() != null && IAgentClassLoader.class.isAssignableFrom(clazz.getClassLoader().getClass())) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(strings[22] + clazz.getName() + strings[24]);
                }
                continue;
            }
            ++count;
            try {
                String internalClassName = clazz.getName().replace('.', '/');
                if (this.shouldSkipClass(clazz, internalClassName)) continue;
                ClassContext perPointContext = new ClassContext(clazz.getClassLoader(), clazz.getName());
                ClassTarget classTarget = new ClassTarget(clazz, this.engine.shouldInstrument(clazz.getName()), this.engine);
                for (InstrumentationPoint point : points) {
                    RuleSet rules = point.getRuleSet();
                    if (this.shouldSkipPoint(point, rules, className, internalClassName, classContext)) continue;
                    ClassMatchResult result = null;
                    try {
                        result = this.matchClass(point, rules, clazz, className, perPointContext, classTarget);
                    }
                    catch (Throwable bciFailure) {
                        LOG.warn(strings[20] + className + strings[21] + bciFailure.getMessage() + strings[19]);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(strings[20] + className + strings[21] + bciFailure.getMessage() + strings[19], bciFailure);
                        }
                        this.failedClassNames.add(className);
                    }
                    if (result != null) {
                        if (result.hasBindingName()) {
                            this.transactionRegistry.pushValue(result.getBindingName(), className);
                            continue;
                        }
                        retransform.addAll(result.getPoints());
                        changed = true;
                        this.recordPoints(className, point, result.getPoints());
                        this.transactionRegistry.addValue(REGISTRY_KEY, className);
                    }
                }
            }
            catch (Throwable tw) {
                LOG.warn(strings[23] + className, tw);
            }
        }
        if (changed && this.engine.isRetransformEnabled()) {
            try {
                super.commit();
                for (InstrumentationPoint point : retransform) {
                    super.register(point);
                }
                super.apply();
            }
            catch (RetransformFailureException ex) {
                ex.reportFailure(LOG, this.getClass().getSimpleName() + strings[18]);
            }
            retransform.clear();
        }
        if (task.index == classes.length && this.scanTask != null) {
            this.scanTask.cancel(true);
            this.scanTask = null;
        }
        return count;
    }

    private boolean isScannable(Class<?> clazz) {
        ClassLoader loader = clazz.getClassLoader();
        if (loader != null) {
            Class<?> loaderClass = loader.getClass();
            if (loaderClass.getName().equals(agentClassLoaderName) || ReflectionUtil.hasAncestorNamed(loaderClass, agentClassLoaderName)) {
                try {
                    Boolean startFlag = (Boolean)ReflectionUtil.evaluateExpression(loader, strings[37]);
                    if (startFlag != null && startFlag.booleanValue()) {
                        return false;
                    }
                }
                catch (ReflectionException ex) {
                    return true;
                }
            }
            if (loaderClass.getName().equals(secondaryClassLoaderName) || ReflectionUtil.hasAncestorNamed(loaderClass, secondaryClassLoaderName)) {
                try {
                    Boolean startFlag = (Boolean)ReflectionUtil.getFieldValue(loader, strings[38], true);
                    return startFlag != null && startFlag != false;
                }
                catch (ReflectionException ex) {
                    return true;
                }
            }
        }
        return true;
    }

    private boolean isMonitoringEnabled() {
        String prop = System.getProperties().getProperty(strings[16] + strings[17].replace('-', '.'));
        return prop == null || Boolean.parseBoolean(prop);
    }

    private ClassMatchResult matchClass(InstrumentationPoint point, RuleSet rules, Class<?> clazz, String className, ClassContext classContext, ClassTarget classTarget) {
        if (rules.getSecondary().matches(classContext, classTarget)) {
            try {
                point.setMatchedClass(classContext.getClassName(), classContext.getClassLoader());
                for (Method method : clazz.getDeclaredMethods()) {
                    if (!rules.getMethodSelector().matches(new MemberDescriptor(method))) continue;
                    return this.createMatch(point, rules, clazz, className, method.getName(), method.getParameterTypes());
                }
                for (Constructor<?> c : clazz.getConstructors()) {
                    if (!rules.getMethodSelector().matches(new MemberDescriptor(c))) continue;
                    return this.createMatch(point, rules, clazz, className, c.getName(), c.getParameterTypes());
                }
            }
            catch (BciRuntimeException ex) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(strings[15], ex), ex);
                }
                return null;
            }
        }
        return null;
    }

    private ClassMatchResult createMatch(InstrumentationPoint point, RuleSet rules, Class<?> clazz, String className, String name, Class<?>[] parameterTypes) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(strings[7] + className + strings[8] + strings[6] + point + strings[5] + name + strings[4] + point.getBindingName() + "");
        }
        if (point.getBindingName() != null) {
            this.transactionRegistry.addValue(point.getBindingName(), className);
            return new ClassMatchResult(point.getBindingName());
        }
        ClassNameMatcher classNameMatch = new ClassNameMatcher(className, rules.getMethodSelector());
        InstrumentationPoint newPoint = new InstrumentationPoint(classNameMatch, point.getInterceptorClass(), point.getPointKind(), point.getPointScope());
        HashSet<InstrumentationPoint> retransform = new HashSet<InstrumentationPoint>();
        newPoint.setSettings(point.getSettings());
        retransform.add(newPoint);
        return new ClassMatchResult(retransform);
    }

    /**
     * Returns true for classes that must not be scanned: annotations, interfaces, enums,
     * primitives and classes the point registry excludes.
     */
    public boolean shouldSkipClass(Class<?> clazz, String internalName) {
        return clazz.isAnnotation() || clazz.isInterface() || clazz.isEnum() || clazz.isPrimitive() || clazz.getName().startsWith("") || this.engine.getRuleProvider().shouldSkipClass(internalName, clazz.getClassLoader());
    }

    public boolean shouldSkipPoint(InstrumentationPoint point, RuleSet rules, String className, String internalClassName, ClassContext classContext) {
        if (InterceptorClassFilter.isInterceptorClass(internalClassName, point.getInterceptorClass().getName())) {
            return true;
        }
        if (classContext.getClassLoader() != null) {
            if (rules.getSecondary() instanceof ExcludedRuleMarker || rules.getTertiary() instanceof LoaderScopedRule) {
                return true;
            }
        } else if (rules.getSecondary() instanceof ExcludedRuleMarker) {
            return true;
        }
        if (point.isDisabled()) {
            return true;
        }
        if (!rules.getPrimary().matches(classContext)) {
            return true;
        }
        if (point.getBindingName() != null && this.transactionRegistry.containsValue(point.getBindingName(), className)) {
            return true;
        }
        return false;
    }

    public ClassMatchRule newClassRule(String className, String methodName, Class[] parameterTypes, String type) {
        String[] canonicalParameterTypeNames = new String[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; ++i) {
            canonicalParameterTypeNames[i] = parameterTypes[i].getCanonicalName();
        }
        return new ClassMatchRule(POJOMatchType.MATCHES_CLASS, className, methodName, canonicalParameterTypeNames, type);
    }

    public synchronized void refreshIfStarted() {
        try {
            if (!this.started) {
                return;
            }
            this.refresh(this.engine.getRuleProvider().getInstrumentationPoints());
        }
        catch (Throwable ex) {
            LOG.error(strings[36], ex);
        }
    }

    @Override
    public void onClassLoaded(String className) {
        if (!this.enabled.get()) {
            return;
        }
        if (this.pendingRefresh.get()) {
            return;
        }
        // Past 2000 pending names a full rescan is requested instead
        if (this.pendingClassNames.get().size() < 2000) {
            String normalizedClassName = className.replace('/', '.');
            this.pendingClassNames.get().put(normalizedClassName, "");
            return;
        }
        this.clearPending();
    }

    public synchronized void clearPending() {
        this.pendingRefresh.set(true);
        this.pendingClassNames.get().clear();
        if (this.scanTask != null) {
            this.scanTask.cancel(false);
            this.scanTask = null;
        }
    }

    @Override
    public void servicePropertyChanged(String serviceName, String name, String value) {
        if (name.equals(strings[33])) {
            this.scanBudgetMillis = StringUtils.toIntOrDefault(value, this.scanBudgetMillis);
        } else if (name.equals(strings[30])) {
            this.refreshDelaySeconds = StringUtils.toIntOrDefault(value, this.refreshDelaySeconds);
        }
        if (!name.equals(strings[17])) {
            return;
        }
        if (StringUtils.isEmpty(value)) {
            return;
        }
        if (value.equals(strings[32])) {
            this.setEnabled(false);
            return;
        }
        if (value.equals(strings[35])) {
            this.setEnabled(true);
            new RefreshTask(this).run();
            return;
        }
        if (!value.equals(this.lastConfigValue)) {
            LOG.info(strings[34] + value + strings[31] + this.lastConfigValue + "");
            boolean enable = false;
            this.clearPending();
            if (!this.enabled.get()) {
                enable = true;
                this.enabled.set(true);
            }
            new RefreshTask(this).run();
            if (enable) {
                this.enabled.set(false);
            }
            this.lastConfigValue = value;
        }
    }

    private int computeMetricsDelta() {
        this.getMetricsCounter();
        int metricsDelta = -1;
        if (this.metricsCounter != null) {
            int currentMetricsValue = this.metricsCounter.getCount();
            metricsDelta = currentMetricsValue - this.lastMetricsValue;
            this.lastMetricsValue = currentMetricsValue;
        }
        return metricsDelta;
    }

    private JmxCounterService getMetricsCounter() {
        if (this.metricsCounter == null && !this.metricsLookupFailed) {
            this.metricsLookupFailed = true;
            try {
                JmxService jmx = (JmxService)JavaAgentBootExtension.getInstance().getServiceForName(strings[1]);
                if (jmx != null) {
                    this.metricsCounter = jmx.getCounterService();
                    this.metricsLookupFailed = this.metricsCounter == null;
                }
            }
            catch (Throwable t) {
                LOG.error(strings[0], t);
            }
        }
        return this.metricsCounter;
    }

    // Accessors used by the scan and refresh tasks
    static int runScan(TransactionMonitorService2 service, ClassScanTask task) {
        return service.processScanTask(task);
    }

    static BindingConfigStore getTransactionRegistry(TransactionMonitorService2 service) {
        return service.transactionRegistry;
    }

    static Logger getLogger() {
        return LOG;
    }

    static {
        String[] tempStrings = new String[39];
        REGISTRY_KEY = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        secondaryClassLoaderName = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        agentClassLoaderName = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[0] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[1] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[2] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[3] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[4] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[5] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[6] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[7] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[8] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[9] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[10] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[11] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[12] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[13] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[14] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[15] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[16] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[17] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[18] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[19] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[20] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[21] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[22] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[23] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[24] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[25] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[26] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[27] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[28] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[29] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[30] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[31] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[32] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[33] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[34] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[35] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[36] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[37] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        tempStrings[38] = TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars(""));
        strings = tempStrings;
        LOG = Logger.getLogger(TransactionMonitorService2.xorDecode(TransactionMonitorService2.toXorChars("")));
    }

    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ '\u0004');
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 99;
                    break;
                }
                case 1: {
                    key = 80;
                    break;
                }
                case 2: {
                    key = 42;
                    break;
                }
                case 3: {
                    key = 106;
                    break;
                }
                default: {
                    key = 4;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
