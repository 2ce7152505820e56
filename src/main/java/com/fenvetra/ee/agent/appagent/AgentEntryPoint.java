package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.kernel.classloader.AgentClassLoader;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The agent's start class, named in the jar manifest: {@code java -javaagent:agent.jar=<config>[,<logs dir>]}.
 * It loads the kernel through the agent class loader, which keeps the kernel's implementation apart from the
 * application while every other agent class stays shared with the code the agent instruments.
 */
public class AgentEntryPoint {

    private static final String KERNEL_PACKAGE = "com.fenvetra.ee.agent.appagent.kernel.impl.";
    private static final String KERNEL_CLASS = KERNEL_PACKAGE + "AgentKernel";

    /** Whether the agent's classes are built against the older bytecode library; read by the agent class loader. */
    public static boolean useASM501;

    private static volatile boolean inPreMain;

    public static boolean isInPreMain() {
        return inPreMain;
    }

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        inPreMain = true;
        try {
            start(agentArgs, instrumentation);
        } finally {
            inPreMain = false;
        }
    }

    public static void agentmain(String agentArgs, Instrumentation instrumentation) {
        start(agentArgs, instrumentation);
    }

    private static void start(String agentArgs, Instrumentation instrumentation) {
        try {
            File agentJar = new File(AgentEntryPoint.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            openJavaBase(instrumentation);
            AgentClassLoader.setClassLoadPatterns(new String[] {"(?!" + Pattern.quote(KERNEL_PACKAGE) + ").*"});
            AgentClassLoader loader = AgentClassLoader.getAgentClassLoader(new URL[] {agentJar.toURI().toURL()},
                    AgentEntryPoint.class.getClassLoader(), agentJar.getParent());
            loader.loadClass(KERNEL_CLASS).getMethod("boot", String.class, Instrumentation.class, File.class)
                    .invoke(null, agentArgs, instrumentation, agentJar);
        } catch (Throwable t) {
            // the application runs on without the agent
            t.printStackTrace();
        }
    }

    /** The agent class loader reaches class loader internals by reflection, which java.base only allows when opened. */
    private static void openJavaBase(Instrumentation instrumentation) {
        Module base = Object.class.getModule();
        if (instrumentation.isModifiableModule(base)) {
            Set<Module> agent = Collections.singleton(AgentEntryPoint.class.getModule());
            Map<String, Set<Module>> opens = new HashMap<String, Set<Module>>();
            opens.put("java.lang", agent);
            opens.put("java.security", agent);
            instrumentation.redefineModule(base, Collections.<Module>emptySet(), Collections.<String, Set<Module>>emptyMap(),
                    opens, Collections.<Class<?>>emptySet(), Collections.<Class<?>, java.util.List<Class<?>>>emptyMap());
        }
    }
}
