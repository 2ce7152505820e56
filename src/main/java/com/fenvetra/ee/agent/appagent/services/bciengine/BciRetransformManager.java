/*
 * Keeps a singleton that records class names waiting for retransformation, switches
 * retransformation on a boolean service property, and caches interceptor instances by class name.
 * The constructor registers for changes of that property and applies any stored value. When the
 * enabled state changes and the engine is ready, the pending names are handed to a RetransformTask
 * on the agent scheduler. markForRetransform records a class and reports whether retransformation
 * is currently on.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BciRetransformManager implements AgentComponent
{
    /**
     * Cached for interceptor classes that failed to load, so the load is not retried;
     * getInterceptor turns it into null.
     */
    private static final IInlineInterceptor failedInterceptor = new FailedInterceptor();
    private static final Logger logger = Logger.getLogger(decrypt(prepareChars("")));
    private static BciRetransformManager instance;
    private boolean enabled = false;
    /**
     * Field initializers run before the constructor body, so the engine is looked up first; the
     * constructor then uses it at once to obtain the logger.
     */
    final BciEngine engineService = getEngineService();
    final AgentLogger log;
    /**
     * Holds dotted class names; set semantics keep a class marked many times down to one
     * retransform request.
     */
    private final Set<String> pendingClassNames = new HashSet();
    private final Map<String, IInlineInterceptor> interceptors = new HashMap();
    private static final String[] strings;

    /**
     * Creates the instance on first use through createInstance, which checks again under the class
     * lock before constructing.
     */
    public static BciRetransformManager getInstance()
    {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static synchronized BciRetransformManager createInstance()
    {
        if (instance == null) {
            instance = new BciRetransformManager();
        }
        return instance;
    }

    private BciRetransformManager()
    {
        this.log = this.engineService.getRuleProvider().getAgentLogger();

        // Registering before reading the stored value means the stored value is applied once at
        // startup and later changes reach servicePropertyChanged.
        JavaAgentBootExtension.getInstance().getBootServiceProvider().addPropertyListener(strings[0], strings[2], this);

        String storedValue = getConfigValue(strings[2]);
        if (!StringUtils.isEmpty(storedValue)) {
            servicePropertyChanged(strings[0], strings[2], storedValue);
        }

        this.log.logWithTime(strings[1] + Boolean.toString(this.enabled));
    }

    /**
     * Returns null when the service config, its config data or its properties are missing, or when
     * the key is absent.
     */
    private static final String getConfigValue(String key) {
        String val = null;
        ConfigData config = null;
        Map properties = null;
        ServiceConfig serviceConfig = JavaAgentBootExtension.getInstance().getBootServiceProvider().getConfigurationManager().getServiceConfig(strings[0]);
        if (serviceConfig != null) {
            config = serviceConfig.getConfigData();
            if (config != null) {
                properties = config.getProperties();
                if (properties != null) {
                    val = (String)properties.get(key);
                }
            }
        }

        return val;
    }

    /**
     * Ignores changes to any other service or property; the current state is passed as the default
     * for parsing the value.
     */
    public void servicePropertyChanged(String serviceName, String name, String value)
    {
        if ((strings[0].equals(serviceName)) && 
                (strings[2].equals(name)))
            setEnabled(StringUtils.toBooleanOrDefault(value, this.enabled));
    }

    /**
     * Only a real change is logged and triggers retransformPending, in either direction. If the
     * engine is not ready, the names stay pending until a later change.
     */
    private synchronized void setEnabled(boolean newValue)
    {
        if (newValue != this.enabled) {
            this.enabled = newValue;
            this.log.logWithTime(strings[3] + Boolean.toString(this.enabled));

            if (this.engineService.isEngineReady()) {
                retransformPending();
            }
        }
    }

    /**
     * Snapshots and clears the set under the lock, so names marked afterwards wait for the next
     * change. The task is scheduled with zero delay and runs on the scheduler, not in the caller.
     */
    private synchronized void retransformPending()
    {
        String[] liveClassNames = this.pendingClassNames.toArray(new String[this.pendingClassNames.size()]);
        this.pendingClassNames.clear();
        if (liveClassNames.length > 0)
            AgentConfiguration.getScheduler().schedule(new RetransformTask(this, liveClassNames), 0L, AgentTimeUnit.MILLISECONDS);
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    /**
     * Records the class even while disabled, converting for example com/foo/Bar to com.foo.Bar, so
     * a later enable retransforms it. Returns the enabled state at the moment of the call.
     */
    public synchronized boolean markForRetransform(String className, String methodName, String methodDesc, int methodId)
    {
        boolean flag = AgentFlags.toggleState;
        this.pendingClassNames.add(className.replace('/', '.'));
        boolean enabledNow = this.enabled;
        if (AgentFlags.toggleEnabled) {
            AgentFlags.toggleState = !flag;
        }
        return enabledNow;
    }

    private BciEngine getEngineService()
    {
        return (BciEngine)JavaAgentBootExtension.getInstance().getServiceForName(strings[0]);
    }

    /**
     * The first request for a name loads that class through the given loader and creates it with
     * its no-argument constructor. The cache key is the name alone, so later calls with another
     * loader get the first instance. A failure is logged and cached as failedInterceptor, so every
     * later call for that name returns null.
     */
    public synchronized IInlineInterceptor getInterceptor(String className, ClassLoader loader)
    {
        boolean flag = AgentFlags.toggleState;
        IInlineInterceptor interceptor = this.interceptors.get(className);
        if (interceptor == null)
            try {
                interceptor = (IInlineInterceptor)loader.loadClass(className).newInstance();
                this.interceptors.put(className, interceptor);
            }
            catch (Throwable t) {
                this.log.printStackTrace(t);
                this.interceptors.put(className, failedInterceptor);
                if (flag) {
                    AgentFlags.toggleEnabled = !AgentFlags.toggleEnabled;
                }
            }
        return interceptor == failedInterceptor ? null : interceptor;
    }

    static Logger getLogger()
    {
        return logger;
    }

    /**
     * Fills the strings table: index 0 names the service and property owner, index 2 is the
     * enabled property name, and indexes 1 and 3 prefix the log lines.
     */
    static
    {
        String[] temp = new String[4];

        temp[0] = decrypt(prepareChars(""));
        temp[1] = decrypt(prepareChars(""));
        temp[2] = decrypt(prepareChars(""));
        temp[3] = decrypt(prepareChars(""));
        strings = temp;
    }

    /**
     * Returns the characters of the input, applying one extra XOR only to single-character input.
     */
    private static char[] prepareChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1) chars[0] ^= '+';
        return chars; }

    // Decodes an obfuscated string constant with a repeating five-character key.
    private static String decrypt(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) chars[i] ^= (i % 5 == 0 ? 'V' : i % 5 == 1 ? 'r' : i % 5 == 2 ? '4' : i % 5 == 3 ? 'M' : '+');
        return new String(chars).intern();
    }
}
