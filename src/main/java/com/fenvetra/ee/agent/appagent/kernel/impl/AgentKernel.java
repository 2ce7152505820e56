/*
 * Boots the agent when AgentEntryPoint calls boot by reflection: boot parses the argument, points
 * log4j at agent.log, builds the kernel (whose constructor reads the controller's service
 * properties and rule definitions into the config manager), and hands the kernel and service
 * provider to the boot extension. It then installs the interceptor switch, schedules metrics,
 * starts JMX, the bytecode engine and diagnostics, and schedules instrumentation and browse
 * polling. Only after all of that is the kernel marked initialized. The kernel then serves the
 * services as agent core, kernel and life-cycle manager, answering directory, configuration and
 * JVM-trait queries.
 */
package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.SysOutAgentBootLogger;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.BaseMethodInterceptorDelegatorImpl;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.PrivilegedActionOwner;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.JavaAgentCore;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.DiagnosticsConfigLoader;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.DiagnosticsService;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.DiagnosticsServiceLocator;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciRetransformManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.LogAdapter;
import com.fenvetra.ee.agent.util.ServiceContext;
import com.fenvetra.ee.standin.ControllerStandIn;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * The agent's kernel: its install and logs directories, the JVM's traits, the configuration from the controller,
 * and the start of the agent's services. {@code AgentEntryPoint} loads it through the agent class loader.
 */
public class AgentKernel implements JavaAgentCore, IKernel, ILifeCycleManager, PrivilegedActionOwner {

    private static final Logger LOG = Logger.getLogger(AgentKernel.class);
    static final String AGENT_LOG = "agent.log";
    private static final long METRIC_PERIOD_SECONDS = 60;
    /** How often the controller's browse requests are looked at, until their classes are loaded. */
    private static final long BROWSE_PERIOD_SECONDS = 1;

    private final File installDir;
    private final File logsDir;
    private final File configFile;
    private final String interceptorFile;
    private final ControllerStandIn controller;
    private final KernelConfigManager configManager;
    /**
     * Written once, at the end of boot, by the starting thread, and read by other threads through
     * isInitialized; it stays false if boot throws.
     */
    private volatile boolean initialized;

    AgentKernel(File installDir, File logsDir, File configFile, String interceptorFile) throws Exception {
        this.installDir = installDir;
        this.logsDir = logsDir;
        this.configFile = configFile;
        this.interceptorFile = interceptorFile;
        // The controller is built from the configuration file and logs directory, and the config
        // manager from what the controller read; an exception from either leaves no kernel and
        // goes to boot's caller.
        this.controller = new ControllerStandIn(configFile, logsDir);
        this.configManager = new KernelConfigManager(controller.getServiceProperties(), controller.getRuleDefinitions());
    }

    /**
     * Starts the agent. The argument names the controller's configuration file, optionally followed by
     * {@code ,<logs directory>} and {@code ,<interceptor XML file>}; the logs directory is otherwise {@code logs}
     * beside the agent jar.
     */
    public static AgentKernel boot(String agentArgs, Instrumentation instrumentation, File agentJar) throws Exception {
        // The limit of three keeps any further commas in the interceptor file part:
        // "app.xml,/var/log,a,b.xml" gives app.xml, /var/log and "a,b.xml". With no argument, args
        // is empty and every default below applies.
        String[] args = agentArgs == null ? new String[0] : agentArgs.split(",", 3);
        File installDir = agentJar.getAbsoluteFile().getParentFile();
        File logsDir = args.length > 1 ? new File(args[1]) : new File(installDir, "logs");
        // The directory must exist before the appender below opens agent.log inside it.
        logsDir.mkdirs();
        Logger root = Logger.getRootLogger();
        root.addAppender(new FileAppender(new PatternLayout("%d %-5p [%t] %c{1} - %m%n"),
                new File(logsDir, AGENT_LOG).getPath()));
        // INFO lets the kernel's progress messages below reach agent.log.
        root.setLevel(Level.INFO);

        // Missing parts become the empty path for the configuration file and an empty interceptor
        // file name.
        AgentKernel kernel = new AgentKernel(installDir, logsDir, new File(args.length > 0 ? args[0] : ""),
                args.length > 2 ? args[2] : "");
        KernelServiceProvider provider = new KernelServiceProvider(kernel.configManager, kernel.controller);
        JavaAgentBootExtension boot = (JavaAgentBootExtension) JavaAgentBootExtension.getInstance();
        boot.setJavaAgent(kernel);
        boot.setBootServiceProvider(provider);
        boot.defineAsDTDProvider(logsDir, new LogAdapter(LOG));
        LOG.info("kernel created by " + AgentKernel.class.getClassLoader() + ": install dir " + installDir + ", logs dir " + logsDir + ", config " + kernel.configFile);

        BaseMethodInterceptorDelegatorImpl interceptorSwitch = new BaseMethodInterceptorDelegatorImpl();
        interceptorSwitch.setLogger(new SysOutAgentBootLogger());
        BaseMethodInterceptorDelegatorImpl.claimOwner(kernel);
        // Until this line BaseMethodInterceptorDelegatorBoot.isDisabled returns true, so
        // instrumented code gets no environment and no interceptor runs. From here on, that answer
        // comes from this switch, set before any service or rule starts.
        BaseMethodInterceptorDelegatorBoot.setDelegator(interceptorSwitch);
        LOG.info("interceptor switch installed");

        MetricService metricService = new MetricService(kernel.controller);
        KernelContext context = new KernelContext(instrumentation, kernel, metricService, kernel.controller);
        provider.setTransactionMonitor(context);
        // The first run comes one full period after boot, then one every 60 seconds.
        AgentConfiguration.getScheduler().scheduleAtFixedRate(metricService, METRIC_PERIOD_SECONDS,
                METRIC_PERIOD_SECONDS, AgentTimeUnit.SECONDS);

        JmxService jmxService = new JmxService();
        provider.register(JmxService.class.getName(), jmxService);
        context.addService(jmxService);
        LOG.info("service started: " + jmxService.getClass().getSimpleName());
        BciEngineService engine = new BciEngineService();
        // made before the engine installs the configured rules, whose points take the memory tracker the loader binds
        DiagnosticsConfigLoader loader = new DiagnosticsConfigLoader(engine, context);
        provider.register(engine.getName(), engine);
        context.addService(engine);
        engine.setServiceContext(context);
        // The engine is configured from the data under its own service name before it starts; it
        // is then told that all services have started, and then its monitors are set up.
        engine.configure(kernel.configManager.getServiceConfig(engine.getName()).getConfigData());
        engine.start();
        engine.allServicesStarted();
        engine.initializeMonitors();
        LOG.info("service started: " + engine.getClass().getSimpleName());
        // Diagnostics start after the engine, using the loader made before it; a failure there is
        // logged and boot goes on.
        startDiagnostics(context, kernel.configManager, loader);
        // The returned instance is not kept; the call is made before instrumentation is scheduled.
        BciRetransformManager.getInstance();
        engine.scheduleInstrumentation();
        // Browse requests are checked every second, the first time one second after boot.
        AgentConfiguration.getScheduler().scheduleAtFixedRate(new BrowseRequests(engine, kernel.controller),
                BROWSE_PERIOD_SECONDS, BROWSE_PERIOD_SECONDS, AgentTimeUnit.SECONDS);

        kernel.controller.watch(kernel.configManager);
        provider.registerAgent(kernel.getDirectoryName());
        // Set last, so isInitialized is true only once every step above has returned. An exception
        // from any step leaves it false and reaches AgentEntryPoint, which prints it and lets the
        // application run without the agent.
        kernel.initialized = true;
        LOG.info("kernel started");
        return kernel;
    }

    /**
     * Starts the memory diagnostics with the properties of their service (whose name, like their property names, is
     * blank), and the engine's loader of the invocation counter's configuration.
     */
    static void startDiagnostics(KernelContext context, IConfigManager configManager, DiagnosticsConfigLoader loader) {
        // The outer catch turns any failure to locate or start the diagnostics into an error log,
        // so boot continues without them.
        try {
            DiagnosticsService diagnostics = DiagnosticsServiceLocator.getService(
                    new ServiceContext(context, configManager.getServiceConfig("").getConfigData().getProperties()));
            context.addService(diagnostics);
            diagnostics.start();
            LOG.info("service started: " + diagnostics.getClass().getSimpleName());
            context.addService(loader);
            // An unreadable configuration only logs a warning; the reload below is still
            // scheduled.
            try {
                loader.loadConfig();
            } catch (Exception e) {
                LOG.warn("diagnostics configuration not read: " + e);
            }
            loader.scheduleReload();
            LOG.info("service started: " + loader.getClass().getSimpleName());
        } catch (Exception e) {
            LOG.error("diagnostics not started", e);
        }
    }

    public String getInstallDir() {
        return installDir.getPath();
    }

    public String getJavaAgentInstallDir() {
        return installDir.getPath();
    }

    /**
     * Always the install dir plus logs, even when the argument named another logs directory;
     * getLogsDir gives the one in use.
     */
    public String getDefaultLogDirectory() {
        return new File(installDir, "logs").getPath();
    }

    /** True on Java 8 and later, whose interfaces can hold code. */
    public boolean isJava18() {
        return true;
    }

    /** HotSpot does not deadlock when classes of the bootstrap loader are transformed on other threads. */
    public boolean isDeadlockProneJVM() {
        return false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public IKernel getKernel() {
        return this;
    }

    public String getLogsDir() {
        return logsDir.getPath();
    }

    public String getInterceptorFile() {
        return interceptorFile;
    }

    public IConfigManager getConfigManager() {
        return configManager;
    }

    public ILifeCycleManager getLifeCycleManager() {
        return this;
    }

    /**
     * The same controller that the metric service and browse requests report to.
     */
    public IMetricAndEventReporter getMetricReporter() {
        return controller;
    }

    /** The agent's own folder name: the configuration file's name without its extension. */
    String getDirectoryName() {
        String name = configFile.getName();
        // Cuts at the first dot after the first character: "app.config.xml" gives "app", while
        // ".hidden" (dot at index 0) and "app" stay whole.
        return name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
    }
}
