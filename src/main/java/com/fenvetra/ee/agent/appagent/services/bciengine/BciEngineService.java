/*
 * Decides which classes get bytecode instrumentation and wires the transformer, rules, transaction
 * monitor and log rotation of an instrumentation engine together. setServiceContext must run
 * first: it opens the log rotator and builds the instrumentation manager, rule provider,
 * transaction monitor and transformer, and reads include and exclude matchers from system
 * properties. configure then applies the agent configuration and installs the transformer unless a
 * disable key is set. start registers for property-change callbacks and boots default services,
 * and allServicesStarted adds the info provider and bootstrap class cache. After that,
 * servicePropertyChanged re-applies single settings at runtime, while several helpers are created
 * lazily under double-checked locking on this instance.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelServices;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceLocator;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.ClassInfoCache;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BCIEngineCounterSink;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BootstrapStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassTarget;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ExcludedRuleMarker;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MemberDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BindingConfigStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService2;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxReporter;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.agent.util.LogAdapter;
import com.fenvetra.ee.agent.util.LogFileScanner;
import com.fenvetra.ee.agent.util.ThreadLocalValue;
import com.fenvetra.ee.util.AgentOptions;
import com.fenvetra.ee.util.StringUtil;
import com.fenvetra.ee.util.logging.LoggerFacade;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.RuntimeContext;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as the engine SPI used by transformers and scanners, and as a kernel component
 * driven through setServiceContext, configure, start and allServicesStarted.
 */
public final class BciEngineService implements BciEngine, AgentComponent {

    /**
     * Holds 46 strings filled once in the static block and then used as configuration keys, key
     * prefixes and log message text by index; every entry is interned by decodeString.
     */
    private static final String[] stringTable = new String[46];

    /**
     * Each key below is computed at class initialisation by decodeString(xorChars(...)).
     * enabledProperty is a listened key, excludeKeyPrefix feeds isExcludedClass,
     * systemPropertyPrefix feeds loadStringMatchers, jmxKey and instrumentationKey are read as
     * system properties in configure, logFileName names the rotated log, and systemPropertyName is
     * tested in isSystemPropertySet.
     */
    private static final String enabledProperty = decodeString(xorChars(""));

    private static final String excludeKeyPrefix = decodeString(xorChars(""));

    private static final String systemPropertyPrefix = decodeString(xorChars(""));

    private static final String jmxKey = decodeString(xorChars(""));

    private static final String logFileName = decodeString(xorChars(""));

    private static final String systemPropertyName = decodeString(xorChars(""));

    private static final String instrumentationKey = decodeString(xorChars(""));

    private static final String flagKey = decodeString(xorChars(""));

    static {
        // Java runs static initialisers in textual order, so the array above already exists when
        // these slots are filled, and the static helper methods can be called here.
        stringTable[0] = decodeString(xorChars(""));
        stringTable[1] = decodeString(xorChars(""));
        stringTable[2] = decodeString(xorChars(""));
        stringTable[3] = decodeString(xorChars(""));
        stringTable[4] = decodeString(xorChars(""));
        stringTable[5] = decodeString(xorChars(""));
        stringTable[6] = decodeString(xorChars(""));
        stringTable[7] = decodeString(xorChars(""));
        stringTable[8] = decodeString(xorChars(""));
        stringTable[9] = decodeString(xorChars(""));
        stringTable[10] = decodeString(xorChars(""));
        stringTable[11] = decodeString(xorChars(""));
        stringTable[12] = decodeString(xorChars(""));
        stringTable[13] = decodeString(xorChars(""));
        stringTable[14] = decodeString(xorChars(""));
        stringTable[15] = decodeString(xorChars(""));
        stringTable[16] = decodeString(xorChars(""));
        stringTable[17] = decodeString(xorChars(""));
        stringTable[18] = decodeString(xorChars(""));
        stringTable[19] = decodeString(xorChars(""));
        stringTable[20] = decodeString(xorChars(""));
        stringTable[21] = decodeString(xorChars(""));
        stringTable[22] = decodeString(xorChars(""));
        stringTable[23] = decodeString(xorChars(""));
        stringTable[24] = decodeString(xorChars(""));
        stringTable[25] = decodeString(xorChars(""));
        stringTable[26] = decodeString(xorChars(""));
        stringTable[27] = decodeString(xorChars(""));
        stringTable[28] = decodeString(xorChars(""));
        stringTable[29] = decodeString(xorChars(""));
        stringTable[30] = decodeString(xorChars(""));
        stringTable[31] = decodeString(xorChars(""));
        stringTable[32] = decodeString(xorChars(""));
        stringTable[33] = decodeString(xorChars(""));
        stringTable[34] = decodeString(xorChars(""));
        stringTable[35] = decodeString(xorChars(""));
        stringTable[36] = decodeString(xorChars(""));
        stringTable[37] = decodeString(xorChars(""));
        stringTable[38] = decodeString(xorChars(""));
        stringTable[39] = decodeString(xorChars(""));
        stringTable[40] = decodeString(xorChars(""));
        stringTable[41] = decodeString(xorChars(""));
        stringTable[42] = decodeString(xorChars(""));
        stringTable[43] = decodeString(xorChars(""));
        stringTable[44] = decodeString(xorChars(""));
        stringTable[45] = decodeString(xorChars(""));
    }

    /* ==================================================================================
       private member fields
    ================================================================================== */

    private static final int defaultRetryCount = 4;
    /**
     * Shared default of 5, used for maxDepth, maxFileCount and the log-size reset path whenever a
     * value is missing or cannot be parsed.
     */
    private static final int defaultLimit = 5;
    private static final Logger logger = Logger.getLogger(decodeString(xorChars("")));
    /**
     * Wraps the log4j logger so that AgentOptions.getBoolean can report problems with option
     * values through it.
     */
    private static final LoggerFacade logAdapter = new LogAdapter(logger);
    /**
     * Instantiated reflectively in instantiateDefaults; each entry needs an accessible no-argument
     * constructor and must be a BootService, otherwise the failure is caught and logged for that
     * entry.
     */
    private static final Class<?>[] bootstrapClasses = new Class<?>[]{TransactionMonitorStarter.class};

    private AgentContext2 serviceContext;
    private Instrumentation instrumentation;

    private ClassTransformer transformer;
    /**
     * Created in setServiceContext; configure and servicePropertyChanged push rule text, rule
     * sources and the enabled flag into it.
     */
    private EngineServiceHolder ruleProvider;
    /**
     * Built with this instance at construction; transform, getCacheSize, resetClass and
     * isClassExcluded all forward to it.
     */
    private final BciTransformer transformerHandler = new BciTransformer(this);

    /**
     * Stays null until configure runs, so isCaptureDisabled and isBackgroundTransformDisabled may
     * only be called after configuration.
     */
    private AgentOptions agentOptions = null;
    private TransactionMonitorService2 transactionMonitor = null;
    /**
     * Created eagerly but only initialised in initializeMonitors, after the transaction monitor
     * has started.
     */
    private final BindingConfigStore transactionRegistry = new BindingConfigStore();

    private ConfigData config;
    /**
     * These three flags default to true until configure or a property change sets them, and are
     * exposed inverted through isNotifyDisabled and isSuppressDisabled.
     */
    private boolean notifyEnabled = true;
    private boolean suppressFlag = true;
    private boolean recordingEnabled = true;
    /**
     * volatile because property callbacks write it while other threads read it through
     * isDeferredTransformEnabled.
     */
    private volatile boolean deferredTransformEnabled = true;

    private int maxDepth = defaultLimit;
    /**
     * 20971520 is 20 * 1024 * 1024. Along with the two fields below, it is pushed into the log
     * rotator in setServiceContext and again whenever the size property changes.
     */
    private long maxSizeBytes = 20971520; // 20 MB
    private long rollSizeBytes = 5248000;
    private int maxFileCount = defaultLimit;
    private AgentLogger logRotator = null;

    /**
     * Registered as the log rotator's roll listener; the log scanner property pauses or resumes
     * it.
     */
    private LogFileScanner logFileScanner;

    /**
     * Both arrays are null until loadStringMatchers runs from setServiceContext, and
     * shouldInstrument dereferences them without a null check.
     */
    private StringMatch[] includeMatchers, excludeMatchers;

    /**
     * The returned name identifies this service when its property listeners are registered in
     * start.
     */
    public String getName() {
        return stringTable[35];
    }

    /**
     * A class qualifies only if some include matcher matches its dotted name and no exclude
     * matcher does; with an empty include array the result is false whatever the exclude list
     * holds.
     */
    public boolean shouldInstrument(String fqClassName) {
        final boolean dbg = AgentFlags.disabledFlag != 0;
        boolean result = false;
        // Internal names use slashes, so "com/x/Foo" becomes "com.x.Foo" before matching, because
        // the matchers are built from dotted values.
        fqClassName = fqClassName.replace('/', '.');

        StringMatch[] searchIn = includeMatchers;
        int len = searchIn.length;
        for (int i = 0; i < len; i++) {
            if (searchIn[i].matchString(fqClassName)) {
                result = true;
                if (!dbg) break;
            }
            if (dbg) break;
        }
        // The exclude list is consulted only after an include hit, so an exclude can narrow an
        // include but never produce a match by itself.
        if (result) {
            searchIn = excludeMatchers;
            len = searchIn.length;
            for (int i = 0; i < len; i++) {
                if (searchIn[i].matchString(fqClassName)) {
                    result = false;
                    if (!dbg) break;
                }
                if (dbg) break;
            }
            if (result) {
                if (logger.isTraceEnabled()) {
                    logger.trace(stringTable[43] + fqClassName);
                }
            }
        }

        return result;
    }

    /**
     * The runtime context argument is ignored; all state comes from the field initialisers and
     * from the later lifecycle calls.
     */
    public BciEngineService(RuntimeContext runtimeContext) {}

    public BciEngineService() {
        this(AgentConfiguration.getRuntimeContext());
    }

    /**
     * The context must be an AgentContext2, otherwise the cast throws ClassCastException. Every
     * object built here is needed by configure and start.
     */
    public void setServiceContext(AgentContext context) {

        serviceContext = (AgentContext2) context;
        instrumentation = serviceContext.getInstrumentation();

        // Limits are set before open() so that the first file already uses the initial size limit;
        // an IOException is rethrown unchecked, and serviceLocator is assigned only when opening
        // succeeds.
        try {
            logRotator = KernelServices.getInstance().createLogger(serviceContext.getKernel().getLogsDir(), logFileName);
            logRotator.setMaxFiles(maxFileCount);
            logRotator.setFileSizeLimit(rollSizeBytes);
            logRotator.setInitialFileSizeLimit(maxSizeBytes);
            logRotator.open();
            serviceLocator = serviceContext.getServiceLocator();
        } catch (IOException error) {
            throw new RuntimeException(error);
        }

        // Must exist before configure, which calls instrumentationManager.configure and
        // installTransformer.
        instrumentationManager = new InstrumentationManager(serviceContext, null, instrumentation, this);

        RuntimeContext scheduler = context.getScheduler();
        EngineLogWriter logWriter = new EngineLogWriter(logRotator);
        // The rule provider writes through the same rotator as the engine, so rule logging shares
        // one rolled log.
        ruleProvider = new EngineServiceHolder(logWriter, logRotator, scheduler);
        ruleProvider.setEngineService(this);

        // The transaction monitor receives this engine and the shared registry; both are later
        // started by initializeMonitors.
        transactionMonitor = new TransactionMonitorService2(instrumentation, this,
            transactionRegistry);
        // transformer is assigned before getClassInfoCache runs on the next line, so the lazily
        // built class catalog receives a non-null transformer.
        transformer = ServiceFactory.createTransformer(ruleProvider, this);
        transformer.setClassCatalog(getClassInfoCache());
        transformer.setTransactionMonitor(transactionMonitor);

        logFileScanner = new LogFileScanner(2, 500, ruleProvider);
        // Lets the scanner react each time the rotator rolls to a new file.
        logRotator.setRollListener(logFileScanner);

        // Runs last; the matchers depend only on system properties, not on any object built above.
        loadStringMatchers();
    }

    /**
     * Instantiates the settings for which classes to include/instrument or
     * exclude.
     */
    private void loadStringMatchers() {
        // Reads only JVM system properties. An include is any key with the prefix and a non-empty
        // value; a value starting with the marker becomes an exclude.
        final boolean dbg = AgentFlags.disabledFlag != 0;
        List<StringMatch> matchersInclude = new ArrayList<StringMatch>();
        List<StringMatch> matchersExclude = new ArrayList<StringMatch>();
        Properties props = new Properties();
        // Copying into a fresh Properties gives a snapshot, so system properties changed by other
        // threads do not disturb the iteration.
        props.putAll(System.getProperties());
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            boolean include = true;
            // Keys without the prefix and empty values are ignored; a value of length 1 still
            // qualifies.
            if (key.startsWith(systemPropertyPrefix) && value.length() >= 1) {
                if (value.startsWith("")) {
                    include = false;
                    // The first character is dropped, so the rest of the value is then classified
                    // the same way an include would be.
                    value = value.substring(1);
                }

                StringMatch matcher;
                // The checks run in order and the first form that fits wins: an exact special
                // value gives ALWAYS_MATCH, a value wrapped at both ends gives CONTAINS, a marked
                // start gives ENDSWITH, a marked end gives STARTSWITH, and anything else gives
                // EQUALS.
                matchers: {
                    if (value.equals("")) {
                        matcher = StringMatch.ALWAYS_MATCH;
                        if (!dbg) break matchers;
                    }
                    // At least three characters are required so that stripping one character from
                    // each end leaves text; for example, a 5-character value keeps substring(1,
                    // 4), the middle three.
                    if (value.length() >= 3 && value.startsWith("") && value.endsWith("")) {
                        matcher = new StringMatch(StringMatchType.CONTAINS, value.substring(1, value.length() - 1));
                        if (!dbg) break matchers;
                    }
                    if (value.startsWith("")) {
                        matcher = new StringMatch(StringMatchType.ENDSWITH, value.substring(1));
                        if (!dbg) break matchers;
                    }
                    if (value.endsWith("")) {
                        matcher = new StringMatch(StringMatchType.STARTSWITH, value.substring(0, value.length() - 1));
                        if (!dbg) break matchers;
                    }
                    matcher = new StringMatch(StringMatchType.EQUALS, value);
                }

                // Includes and excludes go into separate lists, and both lists keep duplicates.
                if (include) {
                    matchersInclude.add(matcher);
                    if (dbg) matchersExclude.add(matcher);
                } else {
                    matchersExclude.add(matcher);
                }
            }


            if (dbg) break;
        }


        // Fallback used only when no prefixed property produced a matcher: if another system
        // property's first three characters equal a table entry, ignoring case, every class is
        // included; values shorter than three characters are skipped.
        if (matchersInclude.size() == 0 && matchersExclude.size() == 0) {
            String s = props.getProperty(stringTable[1]);
            if (s != null) {
                if (s.length() >= 3) {
                    if (s.substring(0, 3).equalsIgnoreCase(stringTable[0])) {
                        matchersInclude.add(StringMatch.ALWAYS_MATCH);
                    }
                }
            }
        }


        // Sized exactly to the lists, so an empty list gives a zero-length array rather than null.
        includeMatchers = matchersInclude.toArray(new StringMatch[matchersInclude.size()]);
        excludeMatchers = matchersExclude.toArray(new StringMatch[matchersExclude.size()]);
    }

    /**
     * Must follow setServiceContext, because it uses instrumentationManager, ruleProvider,
     * transformer and serviceContext. Keys that are absent fall back to the defaults passed in.
     */
    public void configure(ConfigData config)
        throws ConfigurationException {
        final boolean dbg = AgentFlags.disabledFlag != 0;
        this.config = config;
        instrumentationManager.configure(config);
        // agentOptions is rebuilt on every configure and is later read by isCaptureDisabled,
        // isBackgroundTransformDisabled and the rule registration flag below.
        agentOptions = new AgentOptions(config.getProperties());
        notifyEnabled = StringUtils.toBooleanOrDefault(config.getProperties().get(stringTable[5]), true);
        suppressFlag = StringUtils.toBooleanOrDefault(config.getProperties().get(stringTable[11]), true);
        recordingEnabled = StringUtils.toBooleanOrDefault(config.getProperties().get(stringTable[14]), true);
        // BootHotspotData only receives this value in start, so configure has to run before start
        // for the limit to reach the timing code.
        maxDepth = StringUtils.toIntOrDefault(config.getProperties().get(stringTable[15]), defaultLimit);

        BaseMethodInterceptorDelegatorBoot.setUsePrivilegedAction(StringUtils.toBooleanOrDefault(config.getProperties().get(stringTable[7]), false));

        JmxReporter reporter = JmxReporter.getInstance();
        // JmxReporter.apply has a boolean and an int overload; the reporter's own defaults apply
        // when the keys are absent.
        reporter.apply(StringUtils.toBooleanOrDefault(config.getProperties().get(stringTable[16]), reporter.getDefaultSetting()));
        reporter.apply(StringUtils.toIntOrDefault(config.getProperties().get(stringTable[19]), reporter.getDefaultLimit()));

        // Rules are updated before the transformer is installed, so classes transformed right
        // after installation already see these rules.
        ruleProvider.updateRules(StringUtils.toStringSafe(config.getProperties().get(stringTable[2])));
        boolean disable = StringUtils.toBooleanOrDefault(config.getProperties().get(stringTable[4]), false);
        // The transformer is installed only when the disable key is absent or false; otherwise the
        // engine stays configured but transforms nothing until the property flips.
        if (!disable) {
            instrumentationManager.installTransformer(transformer);
            if (dbg) {
                AgentFlags.state = !AgentFlags.state;
                logger.info(stringTable[42]);
            }
        } else {
            logger.info(stringTable[42]);
        }

        // The interceptor rule source comes from the kernel's interceptor file, and any rules in
        // the config data are loaded on top of it.
        ruleProvider.setRuleSource(new XmlInterceptorConfig(serviceContext.getKernel().getInterceptorFile()));
        if (config.getRules() != null) {
            ruleProvider.loadRules(config.getRules());
        }

        boolean ruleFlag = agentOptions.getBoolean(stringTable[3], false, logAdapter);
        KernelServices.getInstance().registerRuleProvider(ruleProvider, ruleFlag);

        // Each set is replaced only when its key is present, so otherwise the previous value,
        // which is null on the first call, is kept.
        String includeList = config.getProperties().get(stringTable[9]);
        if (includeList != null) {
            includeNames = splitToSet(includeList);
        }

        String exList = config.getProperties().get(stringTable[32]);
        if (exList != null) {
            excludeNames = splitToSet(exList);
        }
        // These two flags come from system properties rather than the config map, so a config
        // change cannot set them.
        bootstrapDisabled = StringUtils.toBooleanOrDefault(StringUtil.getProperty(instrumentationKey), false);
        infoProviderDisabled = StringUtils.toBooleanOrDefault(StringUtil.getProperty(jmxKey), false);

        countersEnabled = StringUtils.toBooleanOrDefault(config.getProperties().get(stringTable[21]), false);

        // Uses the current value as the default, so a missing key keeps the previous setting
        // instead of resetting it.
        deferredTransformEnabled = StringUtils.toBooleanOrDefault(config.getProperties().get(stringTable[12]), deferredTransformEnabled);

        applyKnownLoaders(config.getProperties());

        // The transform handler is configured last, after rules, matchers and known loaders are in
        // place.
        transformerHandler.applyConfig(config);
    }

    /**
     * Returns null rather than an empty set when the split yields no pieces. Pieces are neither
     * trimmed nor filtered, and duplicates collapse into one entry.
     */
    private Set<String> splitToSet(String data) {
        final boolean dbg = AgentFlags.disabledFlag != 0;
        Set<String> rc = null;
        String[] packageNames = data.split("");
        if (packageNames.length > 0) {
            rc = new HashSet<String>(packageNames.length);
            for (String s : packageNames) {
                rc.add(s);
                if (dbg) break;
            }
        }
        return rc;
    }

    public void start() throws StartException {
        final boolean dbg = AgentFlags.disabledFlag != 0;
        // Needs config from configure; start run without configure passes null here.
        TransactionStatsReporter.applyConfig(serviceContext, config);
        // what the hotspot timing code reads: the CPU time source, the depth limit and a clock in milliseconds
        BootHotspotData.threadCPUGetter = ManagementFactory.getThreadMXBean()::getCurrentThreadCpuTime;
        BootHotspotData.maxDepth = maxDepth;
        // A scheduler refreshes the shared millisecond clock once per millisecond, so readers of
        // currentTime see a value at most about one period old without calling the clock
        // themselves.
        AgentConfiguration.getScheduler().scheduleAtFixedRate(() -> BootHotspotData.currentTime = System.currentTimeMillis(),
                0, 1, AgentTimeUnit.MILLISECONDS);

        // Only the keys listed here are delivered to servicePropertyChanged on this instance, so a
        // runtime-changeable setting needs its key both in this array and in that method.
        String[] configProp = new String[] {
            stringTable[5],
            stringTable[11],
            stringTable[4],
            stringTable[3],
            stringTable[2],
            stringTable[8],
            stringTable[15],
            stringTable[14],
            stringTable[16],
            stringTable[19],
            stringTable[18],
            stringTable[7],
            stringTable[6],
            enabledProperty,
            stringTable[20],
            stringTable[9],
            stringTable[21],
            stringTable[12]
        };
        serviceContext.getKernel().getConfigManager().
            registerConfigPropertyChangeListener(getName(), configProp, this);

        // These transaction keys are routed to the transaction monitor, not to this service.
        String[] txProperties = new String[] {
            stringTable[22],
            stringTable[17],
            stringTable[13]
        };
        serviceContext.getKernel().getConfigManager().
            registerConfigPropertyChangeListener(getName(), txProperties, transactionMonitor);

        // The transform handler starts with the same log rotator and context that
        // setServiceContext prepared.
        transformerHandler.start(logRotator, serviceContext);

        // When bootstrap is allowed, default services are started only if the instrumentation
        // manager is not yet ready, and a ready manager just logs; the final log line is reached
        // only when bootstrap is disabled by its system property.
        if (!bootstrapDisabled) {
            if (!isEngineReady()) {
                instantiateDefaults();
                if (!dbg) return;
            }

            logger.info(stringTable[23]);
            if (!dbg) return;
        }
        logger.info(stringTable[10]);
    }

    public void allServicesStarted() {
        final boolean dbg = AgentFlags.disabledFlag != 0;
        // The info provider exists only when its system property is not set, so
        // getBootstrapStatistics returns null in that case.
        if (!infoProviderDisabled) {
            infoProvider = new BCIEngineInfoProvider(this, logger);
            infoProvider.setDetailCollection(detailCollection);
            if (!StringUtils.isEmpty(traceClassList)) {
                for (String p : traceClassList.split("")) {
                    infoProvider.traceFor(p);
                    if (dbg) break;
                }
            }

        }

        // bootstrapLoaded is true when this class came from the bootstrap loader, whose
        // getClassLoader is null; only the non-bootstrap case launches a ServiceStarter.
        if (!bootstrapLoaded) {
            ServiceStarter starter = new ServiceStarter(this);
            starter.prepare();
            starter.launch();
        }

        // Called for its side effect of creating the bootstrap class cache now; the returned value
        // is discarded.
        getClassLookup();
    }

    /**
     * Any failure is logged, not thrown; if the monitor fails to start, the registry is not
     * initialised either, because both calls share one try.
     */
    public void initializeMonitors() {
        try {
            transactionMonitor.start(serviceContext);
            transactionRegistry.initialize(serviceContext);
        } catch (Exception e) {
            logger.error(stringTable[44], e);
        }
    }

    /**
     * Stopping is not supported: every call throws UnsupportedOperationException instead of a
     * StopException.
     */
    public void stop() throws StopException {
        throw new UnsupportedOperationException("");
    }

    public EngineServiceHolder getRuleProvider() {
        return ruleProvider;
    }

    public ClassTransformer getTransformer() {
        return transformer;
    }

    public void instrumentClass(Class<?> clazz, Instrumentation inst) throws IOException, ClassNotFoundException,
        UnmodifiableClassException {
        // The resource name is the class's resource path plus a fixed table suffix, and it is read
        // through the class's own loader; try-with-resources closes the stream.
        String path = ClassNameResolver.getInstance().toResourcePath(clazz);
        String name = path + stringTable[45];

        try (InputStream stream = clazz.getClassLoader().getResourceAsStream(name)) {
            readAllBytes(stream);
        }
    }

    /**
     * Returns false and schedules nothing until the instrumentation manager is ready. Otherwise a
     * snapshot of the currently loaded classes is handed to a scan task that runs first with delay
     * 0 and then with delay 5000.
     */
    public boolean scheduleInstrumentation() {
        if (instrumentationManager.isReady()) {
            Class<?>[] loadedClasses = instrumentation.getAllLoadedClasses();
            ClassScanTask scanner = new ClassScanTask(
                loadedClasses, AgentConfiguration.getRuntimeContext(), transactionMonitor, this, 100);
            long firstDelay = 0;
            long subsequentDelay = 5000;
            scanner.schedule(firstDelay, subsequentDelay);
            return true;
        }
        return false;
    }

    /**
     * Checks whether any instrumentation rule matches the class or one of its methods.
     */
    public boolean hasMatchingRule(Class<?> cls) throws ThreadInfoException {
        final boolean dbg = AgentFlags.disabledFlag != 0;
        // Each point is checked independently and the first match returns true; classes loaded
        // after the rule set changes need a new call.
        for (InstrumentationPoint point : getRuleProvider().getInstrumentationPoints()) {
            RuleSet ruleSet = point.getRuleSet();

            // Points whose secondary rule is an ExcludedRuleMarker, or whose primary rule is a
            // ClassNameRule, are skipped.
            if (ruleSet.getSecondary() instanceof ExcludedRuleMarker
                || ruleSet.getPrimary() instanceof ClassNameRule && !dbg) {
                continue;
            }
            ClassContext context = new ClassContext(
                cls.getClassLoader(), cls.getName());
            // The target carries this engine's include and exclude decision for the class, so the
            // rule can take it into account.
            ClassTarget target = new ClassTarget(cls, shouldInstrument(cls.getName()), this);
            boolean matches = ruleSet.getSecondary().matches(context, target);
            if (matches) {
                // Only methods declared by the class itself are checked, not inherited ones.
                Method[] methods = cls.getDeclaredMethods();
                for (Method method : methods) {
                    if (ruleSet.getMethodSelector().matches(new MemberDescriptor(method))) {
                        return true;
                    }
                    if (dbg) break;
                }
                // When no declared method matches the selector directly, the alternate path is
                // tried, and it also registers transaction monitor rules as a side effect.
                if (applyMethodRules(context, target, cls, ruleSet, point)) {
                    return true;
                }
            }
            if (dbg) break;
        }
        return false;
    }

    /**
     * Tests the alternate match and then, for every declared method that fits the selector,
     * creates a transaction monitor rule carrying the point's settings. It keeps looping after the
     * first hit, so every matching method gets its own rule.
     */
    private boolean applyMethodRules(
        ClassContext context, ClassTarget target, Class<?> cls, RuleSet ruleSet, InstrumentationPoint point) {
        final boolean dbg = AgentFlags.disabledFlag != 0;
        boolean matched = false;
        if (ruleSet.getSecondary().matchesAlt(context, target)) {
            Method[] methods = cls.getDeclaredMethods();
            for (Method method : methods) {
                if (ruleSet.getMethodSelector().matches(new MemberDescriptor(method))) {
                    ClassNameMatcher classMatcher = new ClassNameMatcher(cls.getName(), ruleSet.getMethodSelector());
                    InstrumentationPoint instPoint = new InstrumentationPoint(classMatcher, point.getInterceptorClass());

                    // Create the transaction monitor match rule here.
                    ClassMatchRule monitorRule = transactionMonitor.newClassRule(cls.getName(), method.getName(),
                        method.getParameterTypes(), point.getInterceptorClass().getName());

                    instPoint.setSettings(point.getSettings());
                    monitorRule.setSettings(point.getSettings());
                    matched = true;
                }
                if (dbg) break;
            }

        }

        return matched;
    }

    /**
     * Each form without a listener passes null and delegates, so all retransformation goes through
     * instrumentationManager.retransform.
     */
    public boolean instrumentClasses(Class<?>... instantiated)
        throws RetransformFailureException {
        return instrumentClasses(null, instantiated);
    }

    @Override
    public boolean instrumentClasses(ClassListener listener, Class<?>... instantiated)
        throws RetransformFailureException {
        return instrumentationManager.retransform(listener, instantiated);
    }

    public boolean instrumentClasses(String... classNames)
        throws RetransformFailureException {
        return instrumentClasses(null, classNames);
    }

    @Override
    public boolean instrumentClasses(ClassListener listener, String... classNames)
        throws RetransformFailureException {
        return instrumentationManager.retransform(listener, classNames);
    }

    public boolean instrumentClasses(Set<InstrumentationPoint> added, Set<InstrumentationPoint> removed, boolean ignorePreMain)
        throws RetransformFailureException {
        return instrumentClasses(null, added, removed, ignorePreMain);
    }

    @Override
    public boolean instrumentClasses(ClassListener listener, Set<InstrumentationPoint> added, Set<InstrumentationPoint> removed, boolean ignorePreMain)
        throws RetransformFailureException {
        return instrumentationManager.retransform(listener, added, removed, ignorePreMain);
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 at end of stream; the output stream grows as
     * needed, so the class-file size is not limited by the buffer.
     */
    private byte[] readAllBytes(InputStream is)
        throws IOException {
        final boolean dbg = AgentFlags.disabledFlag != 0;
        byte[] b = new byte[1024];
        ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
        int read = is.read(b);
        while (read > 0) {
            bout.write(b, 0, read);
            read = is.read(b);
            if (dbg) break;
        }
        return bout.toByteArray();
    }

    /**
     * Every change is logged first. The property name is then compared against each known key in
     * turn, and the handler returns after the branch that applies.
     */
    public void servicePropertyChanged(String serviceName, String propName, String propValue) {
        final boolean dbg = AgentFlags.disabledFlag != 0;
        logger.info(stringTable[31] + propName + stringTable[27] + propValue);
        // true removes the transformer; false removes it and adds it again with retransformation
        // allowed, so it is never registered twice.
        if (propName.equals(stringTable[4])) {
            boolean disableTransformer = StringUtils.toBooleanOrDefault(propValue, false);
            if (instrumentation != null) {
                if (transformer != null) {
                    if (disableTransformer) {
                        // Disable this by removing the transformer.
                        instrumentation.removeTransformer(transformer);
                        logger.info(stringTable[28]);
                        if (dbg) {
                            instrumentation.removeTransformer(transformer);
                            instrumentation.addTransformer(transformer, true);
                            logger.info(stringTable[34]);
                        }
                    } else {
                        instrumentation.removeTransformer(transformer);
                        instrumentation.addTransformer(transformer, true);
                        logger.info(stringTable[34]);
                    }
                }
            }
            if (!dbg) return;
        }

        if (propName.equals(stringTable[3])) {
            boolean enabled = StringUtils.toBooleanOrDefault(propValue, false);
            ruleProvider.setEnabled(enabled);
            if (!dbg) return;
        }


        if (propName.equals(stringTable[5])) {
            // Unlike recordingEnabled below, an unparsable value keeps the current notify and
            // suppress settings instead of resetting them to true.
            notifyEnabled = StringUtils.toBooleanOrDefault(propValue, notifyEnabled);
            if (!dbg) return;
        }

        if (propName.equals(stringTable[11])) {
            suppressFlag = StringUtils.toBooleanOrDefault(propValue, suppressFlag);
            if (!dbg) return;
        }

        if (propName.equals(stringTable[14])) {
            recordingEnabled = StringUtils.toBooleanOrDefault(propValue, true);
            if (!dbg) return;
        }

        if (propName.equals(stringTable[15])) {
            // An unparsable value resets the limit to defaultLimit, which is 5, and the change is
            // seen through getMaxDepth.
            maxDepth = StringUtils.toIntOrDefault(propValue, defaultLimit);
            if (!dbg) return;
        }

        if (propName.equals(stringTable[2])) {
            String value = StringUtils.toStringSafe(propValue);
            ruleProvider.updateRules(value);
            if (!dbg) return;
        }

        if (propName.equals(stringTable[18])) {
            // The rule provider returns the class names affected by the reload, and those classes
            // are retransformed by name; failures are reported through the logger, not rethrown.
            String names[] = ruleProvider.reloadRules(StringUtils.toStringSafe(propValue));
            if (names != null && names.length > 0) {
                logger.info(stringTable[25] + StringUtils.join(names, stringTable[29]) + "");
                try {
                    instrumentClasses(null, names);
                } catch (RetransformFailureException error) {
                    error.reportFailure(logger, this.getClass().getSimpleName() + stringTable[30]);
                }
            }
            if (!dbg) return;
        }

        // false pauses the log scanner and any other value resumes it; an unparsable value counts
        // as true.
        if (propName.equals(stringTable[26])) {
            boolean enabled = StringUtils.toBooleanOrDefault(propValue, true);
            if (!enabled) {
                logFileScanner.setPaused(true);
                if (dbg) {
                    logFileScanner.setPaused(false);
                }
            } else {
                logFileScanner.setPaused(false);
            }
            if (!dbg) return;
        }

        if (propName.equals(stringTable[16])) {
            JmxReporter reporter = JmxReporter.getInstance();
            reporter.apply(StringUtils.toBooleanOrDefault(propValue, reporter.getDefaultSetting()));
            if (!dbg) return;
        }


        if (propName.equals(stringTable[19])) {
            JmxReporter reporter = JmxReporter.getInstance();
            reporter.apply(StringUtils.toIntOrDefault(propValue, reporter.getDefaultLimit()));
            if (!dbg) return;
        }


        if (propName.equals(stringTable[7])) {
            BaseMethodInterceptorDelegatorBoot.setUsePrivilegedAction(StringUtils.toBooleanOrDefault(propValue, false));
            if (!dbg) return;
        }

        if (propName.equals(stringTable[8])) {
            try {
                // The value holds the maximum and roll sizes in megabytes, then the number of files to keep.
                String s[] = propValue.split("");
                if (s.length >= 1) {
                    // Multiplying with 1024L keeps the arithmetic in long, so for example 4096 MB
                    // gives 4294967296 bytes without int overflow; a value of 20 gives 20971520.
                    maxSizeBytes = Integer.parseInt(s[0].trim()) * 1024L * 1024;
                }
                if (s.length >= 2) {
                    rollSizeBytes = Integer.parseInt(s[1].trim()) * 1024L * 1024;
                }
                if (s.length >= 3) {
                    maxFileCount = Integer.parseInt(s[2].trim());
                }

                logRotator.setInitialFileSizeLimit(maxSizeBytes);
                logRotator.setFileSizeLimit(rollSizeBytes);
                logRotator.setMaxFiles(maxFileCount);
                // On success the three new limits are pushed into the rotator and the handler
                // returns.
                return;
            } catch (NumberFormatException numberFormatException) {
                logger.error(stringTable[24] + numberFormatException.getMessage() + "");
                // On any bad number all three fields go back to their defaults, including parts
                // that had already parsed.
                maxSizeBytes = 20971520;
                maxFileCount = defaultLimit;
                rollSizeBytes = 5242880;
                if (!dbg) return;
            }
        }

        if (propName.equals(stringTable[6])) {
            verboseFlag = StringUtils.toBooleanOrDefault(propValue, verboseFlag);
            if (!dbg) return;
        }

        // Matched by prefix, so each differently suffixed key adds another loader name; names are
        // never removed.
        if (propName.startsWith(stringTable[33])) {
            addKnownLoader(propValue);
            if (!dbg) return;
        }

        if (propName.equals(stringTable[20])) {
            detailCollection = StringUtils.toBooleanOrDefault(propValue, detailCollection);
            // The new flag is stored even when no info provider exists yet, and allServicesStarted
            // applies it when the provider is created.
            if (infoProvider == null) return;
            infoProvider.setDetailCollection(detailCollection);
            if (!dbg) return;
        }

        if (propName.equals(stringTable[9])) {
            includeNames = splitToSet(propValue);
            if (!dbg) return;
        }

        if (propName.equals(stringTable[32])) {
            excludeNames = splitToSet(propValue);
            if (!dbg) return;
        }

        if (propName.equals(stringTable[21])) {
            countersEnabled = StringUtils.toBooleanOrDefault(propValue, countersEnabled);
            // Turning counters off clears the sink, so the next getCounterSink call installs a
            // no-op sink.
            if (countersEnabled) return;
            counterSink = null;
            if (!dbg) return;
        }

        if (propName.equals(stringTable[12])) {
            deferredTransformEnabled = StringUtils.toBooleanOrDefault(propValue, deferredTransformEnabled);
        }
    }

    public boolean isNotifyDisabled() {
        return notifyEnabled ? false : true;
    }

    public boolean isSuppressDisabled() {
        return suppressFlag ? false : true;
    }


    public boolean isCaptureDisabled() {
        // Reads the option on each call; it returns true when the option is false or absent, and
        // needs configure to have built agentOptions.
        return agentOptions.getBoolean(stringTable[36], false, logAdapter) ? false : true;
    }

    public boolean isBackgroundTransformDisabled() {
        return agentOptions.getBoolean(stringTable[38], false, logAdapter) ? false : true;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    /**
     * Only fills names that the caller already put in the map as keys; if several loaders hold the
     * same class name, the last one in the loaded-class array wins.
     */
    public void fillLoadedClasses(Map<String, Class> map) {
        final boolean dbg = AgentFlags.disabledFlag != 0;
        Class<?>[] classes = instrumentation.getAllLoadedClasses();
        for (Class<?> clazz : classes) {
            if (map.containsKey(clazz.getName())) {
                map.put(clazz.getName(), clazz);
            }
            if (dbg) break;
        }
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    /**
     * Scans every loaded class, so each loader's copy of the name is returned; the result is an
     * empty set when nothing matches.
     */
    public Set<Class> findLoadedClasses(String fqClassName) {
        final boolean dbg = AgentFlags.disabledFlag != 0;
        Set<Class> result = new HashSet<Class>();
        Class<?>[] classes = instrumentation.getAllLoadedClasses();
        for (Class<?> clazz : classes) {
            if (fqClassName.equals(clazz.getName())) {
                result.add(clazz);
            }
            if (dbg) break;
        }
        return result;
    }

    public AgentLogger getLogRotator() {
        return logRotator;
    }

    public void hotDisable() {
        // Switches the interceptor delegator globally rather than changing rules, so hotEnable
        // restores interception without retransforming.
        BaseMethodInterceptorDelegatorBoot.disable();
    }

    public void hotEnable() {
        BaseMethodInterceptorDelegatorBoot.enable();
    }

    public TransactionMonitorService2 getTransactionMonitor() {
        return transactionMonitor;
    }

    public BindingConfigStore getTransactionRegistry() {
        return transactionRegistry;
    }

    public boolean isEngineReady() {
        return instrumentationManager.isReady();
    }

    public boolean isRetransformEnabled() {
        // Retransformation is reported as enabled only when the manager is both enabled and ready.
        return instrumentationManager.isEnabled() && isEngineReady();
    }

    public AgentContext2 getServiceContext() {
        return serviceContext;
    }

    public boolean isVerboseEnabled() {
        return verboseFlag;
    }

    private volatile boolean verboseFlag;

    public boolean isDetailCollection() {
        return detailCollection;
    }

    /**
     * Classes from the bootstrap loader are never skipped. Any other class is skipped only when
     * the detector exists, the system property is set, the loader's class is a filtering type and
     * the detector excludes the loader.
     */
    public boolean shouldSkipClass(Class cls) {
        ClassLoader loader = cls.getClassLoader();
        boolean rc = false;
        // Called first so that the lazily created detector field is populated before it is read
        // below.
        getClassLoaderDetector();
        if (loader != null) {
            rc = classLoaderDetector != null && isSystemPropertySet() &&
                 ClassFilter.isFilteringLoaderClass(loader.getClass()) &&
                 classLoaderDetector.isExcluded(loader);
        }

        return rc;
    }

    private volatile BootstrapClassCache classLookup;
    private volatile boolean infoProviderDisabled;
    private volatile boolean bootstrapDisabled;
    private BCIEngineInfoProvider infoProvider;
    /**
     * Filled once by isExcludedClass from the properties, so keys added later are not seen.
     */
    private volatile Set<String> excludedClassNames;
    private volatile ClassInfoCache classInfoCache;
    private volatile boolean detailCollection;

    /**
     * Double-checked locking: the volatile field lets the unsynchronised first read see a fully
     * built detector, and the lock ensures that only one detector is created.
     */
    public ClassLoaderDetector getClassLoaderDetector() {

        ClassLoaderDetector d = classLoaderDetector;
        if (d == null) {
            synchronized (this) {
                if (classLoaderDetector == null) {
                    classLoaderDetector = ServiceFactory.createClassLoaderDetector(this);
                }
                d = classLoaderDetector;
            }
        }
        return d;
    }

    private volatile ClassLoaderDetector classLoaderDetector;
    /**
     * Together with systemPropertyFlag below, this caches the one-time system property check, so
     * later changes to that property are ignored.
     */
    private volatile boolean propertyChecked;
    private volatile boolean systemPropertyFlag;
    /**
     * Created on the first addKnownLoader call, so isKnownLoader treats a null set as "no known
     * loaders".
     */
    private volatile Set<String> knownLoaderNames;

    /**
     * Each bootstrap class is created, initialised with the current config and started with this
     * engine; a failure is logged per class, and the loop moves on to the next one.
     */
    private void instantiateDefaults() {
        final boolean dbg = AgentFlags.disabledFlag != 0;
        for (Class<?> cls : bootstrapClasses) {
            try {
                BootService bootService = (BootService) cls.newInstance();
                bootService.initialize(config);
                bootService.start(this);
                logger.info(stringTable[41] + bootService + stringTable[39]);
            } catch (Exception e) {
                logger.error(stringTable[40] + cls, e);
            }
            if (dbg) break;
        }

    }

    public void onPointsChanged(Set<InstrumentationPoint> added, Set<InstrumentationPoint> removed, boolean forced) {
        try {
            // The forced flag is passed through as ignorePreMain, and a failure is reported with
            // the added points as text instead of propagating.
            instrumentClasses(null, added, removed, forced);
        } catch (RetransformFailureException e) {
            e.reportFailure(logger, String.valueOf(added));
        }
    }

    public void registerRules(Class<?> cls, List<InstrumentationPoint[]> points) {
        ruleProvider.addRules(cls, points);
    }

    /**
     * Compares the dotted form of the name against the values of every property whose key has the
     * exclude prefix; an empty set answers false without a lookup.
     */
    public boolean isExcludedClass(String target) {
        final boolean dbg = AgentFlags.disabledFlag != 0;

        // Lazily collect the excluded class names from the configured properties.
        if (excludedClassNames == null) {
            // The first build is unsynchronised, so two threads may each build a set; both read
            // the same properties and the last assignment wins.
            Set<String> local = new HashSet<String>();
            Properties props = new Properties();
            props.putAll(StringUtil.getProperties());
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                String prop = (String) entry.getKey();
                if (prop.startsWith(excludeKeyPrefix)) {
                    local.add((String) entry.getValue());
                }
                if (dbg) break;
            }

            excludedClassNames = local;
        }

        boolean isExcluded = false;
        if (excludedClassNames.size() > 0) {
            isExcluded = excludedClassNames.contains(target.replace('/', '.'));
        }
        return isExcluded;
    }

    public byte[] transform(ClassTransformer transformer,
                            ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            byte[] classfileBuffer) {
        return transformerHandler.transform(transformer, loader, className, classBeingRedefined, classfileBuffer);
    }

    /**
     * Defaults to skipping: classes from the bootstrap loader, or any class seen while no detector
     * exists, are skipped. Otherwise a class is kept only when the system property is set and the
     * detector includes its loader.
     */
    public boolean shouldSkipClassName(Class cls) {
        ClassLoader loader = cls.getClassLoader();
        boolean result = true;
        getClassLoaderDetector();
        if (loader != null && classLoaderDetector != null) {
            result = !isSystemPropertySet() || !classLoaderDetector.isIncluded(loader);
        }
        return result;
    }

    /**
     * Only the property's presence counts, not its value. The check and its info log happen once,
     * although racing first callers may each perform them.
     */
    public boolean isSystemPropertySet() {
        if (!propertyChecked) {
            systemPropertyFlag = System.getProperties().getProperty(systemPropertyName) != null;
            if (systemPropertyFlag) {
                logger.info(stringTable[37]);
            }
            propertyChecked = true;
        }
        return systemPropertyFlag;
    }

    /**
     * Loaders are matched by their class name, so every instance of a listed loader class counts
     * as known; null loaders and an empty configuration give false.
     */
    public boolean isKnownLoader(ClassLoader loader) {
        return knownLoaderNames == null || loader == null ? false :
            knownLoaderNames.contains(loader.getClass().getName());
    }

    public void setEnabled(boolean enabled) {
        ruleProvider.setEnabled(enabled);
    }

    /**
     * Same double-checked pattern as the loader detector. It depends on instrumentation,
     * transformer and the log rotator, all set in setServiceContext.
     */
    private ClassInfoCache initClassInfoCache() {
        ClassInfoCache cache = classInfoCache;
        if (cache == null) {
            synchronized (this) {
                if (classInfoCache == null) {
                    classInfoCache = ServiceFactory.createClassCatalog(
                        instrumentation,
                        transformer,
                        getLogRotator(),
                        this);
                }
                cache = classInfoCache;
            }
        }
        return cache;
    }

    public ClassInfoCache getClassInfoCache() {
        ClassInfoCache cache = classInfoCache;
        if (cache == null) {
            cache = initClassInfoCache();
        }
        return cache;
    }

    public long getCacheSize() {
        return transformerHandler.getCacheSize();
    }

    public void resetClass(String target) {
        transformerHandler.reset(target);
    }

    public boolean isClassExcluded(String target) {
        return transformerHandler.isExcluded(target);
    }


    public boolean isDeferredTransformEnabled() {
        return deferredTransformEnabled;
    }

    /**
     * Returns the info provider, which is null before allServicesStarted or when its system
     * property disabled it.
     */
    public BootstrapStatistics getBootstrapStatistics() {
        return infoProvider;
    }

    /**
     * The per-thread flag is consulted only while the info provider traces at least one class; a
     * thread that never set the flag counts as inactive.
     */
    public boolean isTracingActive() {
        boolean tracingActive = false;
        if (infoProvider != null && infoProvider.isTracingEnabledForAnyClass()) {
            Boolean active = traceFlagLocal.get();
            tracingActive = active != null ? active.booleanValue() : false;
        }
        return tracingActive;
    }

    /**
     * Sets the flag for the calling thread only; other threads keep their own value.
     */
    public void enableTracing() {
        traceFlagLocal.set(traceOn);
    }

    public void disableTracing() {
        traceFlagLocal.set(traceOff);
    }

    private final ThreadLocalValue<Boolean> traceFlagLocal = new ThreadLocalValue<Boolean>();

    /**
     * Every configuration key with the loader prefix contributes its value as a known loader class
     * name.
     */
    private void applyKnownLoaders(Map<String, String> configProperties) {
        final boolean dbg = AgentFlags.disabledFlag != 0;
        for (Map.Entry<String, String> prop : configProperties.entrySet()) {
            String name = prop.getKey();
            String value = prop.getValue();
            if (name.startsWith(stringTable[33])) {
                addKnownLoader(value);
            }
            if (dbg) break;
        }
    }

    /**
     * synchronized so that the lazy set is created only once; the set itself is concurrent, so
     * isKnownLoader can read it without the lock.
     */
    private synchronized void addKnownLoader(String value) {
        if (knownLoaderNames == null) {
            knownLoaderNames = ConcurrentHashMap.newKeySet();
        }
        knownLoaderNames.add(value);
    }

    /**
     * Created eagerly by allServicesStarted, and otherwise on first use with the same
     * double-checked locking.
     */
    public BootstrapClassCache getClassLookup() {
        BootstrapClassCache lookup = classLookup;
        if (lookup == null) {
            synchronized (this) {
                if (classLookup == null) {
                    classLookup =
                        new BootstrapClassCache(instrumentation, this);
                }
                lookup = classLookup;
            }
        }

        return lookup;
    }

    @Override
    public Set<String> getIncludeNames() {
        // May return null when the key was never configured or its split produced no pieces.
        return includeNames;
    }

    @Override
    public Set<String> getExcludeNames() {
        return excludeNames;
    }

    /**
     * With counters enabled, any sink that is not a BCIEngineCounters is replaced by one backed by
     * the metric service from serviceLocator; with counters disabled, a NoOpCounterSink is
     * installed. Before any configuration, countersEnabled is false, so the first call yields a
     * no-op sink.
     */
    public BCIEngineCounterSink getCounterSink() {
        if (!(counterSink instanceof BCIEngineCounters) && countersEnabled) {
            counterSink = new BCIEngineCounters(serviceLocator.getMetricService());
            if (AgentFlags.disabledFlag == 0) return counterSink;
        }

        if (!countersEnabled && !(counterSink instanceof NoOpCounterSink)) counterSink = new NoOpCounterSink();

        return counterSink;
    }

    /**
     * Lazy creation under the lock; the volatile field makes the queue safely visible to threads
     * that skip the lock.
     */
    public ClassRetransformer getDeferredClassQueue() {
        if (deferredClassQueue == null) {
            synchronized (this) {
                if (deferredClassQueue == null) {
                    deferredClassQueue = new ClassRetransformer(this);
                }
            }
        }
        return deferredClassQueue;
    }

    private volatile ClassRetransformer deferredClassQueue;

    private volatile Set<String> excludeNames;

    private volatile Set<String> includeNames;

    /**
     * Computed once at class initialisation: true only when this class was loaded by the bootstrap
     * loader.
     */
    private static final boolean bootstrapLoaded = BciEngineService.class.getClassLoader() == null;

    private volatile boolean countersEnabled;

    private volatile BCIEngineCounterSink counterSink;

    private String traceClassList;
    private static final Boolean traceOn = Boolean.TRUE;
    private static final Boolean traceOff = Boolean.FALSE;

    private ServiceLocator serviceLocator;

    private InstrumentationManager instrumentationManager;

    /**
     * Only a one-character input is altered, by XOR with 0x0D; longer or empty inputs come back
     * unchanged as the fresh array from toCharArray.
     */
    private static char[] xorChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x000D; // \r
        }
        return chars;
    }

    /**
     * Each character is XORed in place with one of five values chosen by its position modulo 5, so
     * position 7 uses 7 % 5 = 2 and thus 0x21. The interned result lets equal keys share one
     * instance.
     */
    private static String decodeString(char[] encoded) {
        for (int i = 0, len=encoded.length; i < len; i++) {
            encoded[i] = (char) (encoded[i] ^ (char)  (i % 5 == 0 ? 0x0007 : // \a
                (i % 5 == 1 ? 0x0064 : // d
                    i % 5 == 2 ? 0x0021 : // !
                        (i % 5 == 3 ? 0x0065 : 0x000D)))); // e \r
        }
        return new String(encoded).intern();
    }
}
