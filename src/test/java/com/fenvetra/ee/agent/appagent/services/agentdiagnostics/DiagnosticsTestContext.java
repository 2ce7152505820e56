package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.AgentUnderTest;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.EventContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceLocator;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.TestEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentConfig;
import com.fenvetra.ee.standin.ControllerStandIn;
import com.fenvetra.ee.util.javaspecific.JavaRuntimeListener;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.CancellableTask;
import com.fenvetra.ee.util.spi.RuntimeContext;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context of a diagnostics test: the running agent's instrumentation, an engine whose transformer takes points
 * and which finds loaded classes by name,
 * a scheduler that keeps the tasks it is given, a kernel whose logs directory is the test's and whose metric
 * reporter is a controller stand-in of its own.
 */
final class DiagnosticsTestContext implements AgentContext2, RuntimeContext, IKernel, ILifeCycleManager, IConfigManager {

    final File dir;
    final ControllerStandIn controller;
    final ClassTransformer transformer;
    final AgentConfig engine;
    final List<JavaRuntimeListener> tasks = new CopyOnWriteArrayList<JavaRuntimeListener>();
    private final Instrumentation instrumentation;

    DiagnosticsTestContext(File dir) throws Exception {
        this.dir = dir;
        instrumentation = AgentUnderTest.start();
        File config = new File(dir, "agent.conf");
        Files.write(config.toPath(), new byte[0]);
        controller = new ControllerStandIn(config, dir);
        engine = TestEngine.withTransformer(null, Map.of("fillLoadedClasses", (proxy, method, args) -> {
            Map<String, Class> classes = (Map<String, Class>) args[0];
            for (String name : classes.keySet()) {
                classes.put(name, Class.forName(name));
            }
            return null;
        }));
        transformer = engine.getTransformer();
    }

    <T> T task(Class<T> type) {
        return tasks.stream().filter(type::isInstance).map(type::cast).findFirst().get();
    }

    public <T> T getService(Class<T> type) {
        return type.isInstance(engine) ? type.cast(engine) : null;
    }

    public RuntimeContext getScheduler() {
        return this;
    }

    public IKernel getKernel() {
        return this;
    }

    public String getAgentDir() {
        return dir.getPath();
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public ServiceLocator getServiceLocator() {
        return null;
    }

    public String getBaseDirectory() {
        return dir.getPath();
    }

    public String getDirectoryName() {
        return "";
    }

    public EventContext getEventContext() {
        return null;
    }

    public CancellableTask schedule(JavaRuntimeListener task, long delay, AgentTimeUnit unit) {
        tasks.add(task);
        return interrupt -> tasks.remove(task);
    }

    public CancellableTask scheduleAtFixedRate(JavaRuntimeListener task, long initialDelay, long period, AgentTimeUnit unit) {
        return schedule(task, initialDelay, unit);
    }

    public CancellableTask scheduleWithFixedDelay(JavaRuntimeListener task, long initialDelay, long delay, AgentTimeUnit unit) {
        return schedule(task, initialDelay, unit);
    }

    public String getLogsDir() {
        return dir.getPath();
    }

    public String getInterceptorFile() {
        return "";
    }

    public IConfigManager getConfigManager() {
        return this;
    }

    public ILifeCycleManager getLifeCycleManager() {
        return this;
    }

    public IMetricAndEventReporter getMetricReporter() {
        return controller;
    }

    public ServiceConfig getServiceConfig(String serviceName) {
        return null;
    }

    public void registerConfigPropertyChangeListener(String serviceName, String propertyName, AgentComponent listener) {
    }

    public void registerConfigPropertyChangeListener(String serviceName, String[] propertyNames, AgentComponent listener) {
    }
}
