package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.kernel.boot.AgentBootHandle;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.configuration.ConfigStore;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.collections.bounded.BoundedCollectionType;
import com.fenvetra.ee.util.collections.bounded.BoundedMapFactory;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.EvictionStrategy;
import com.fenvetra.ee.util.string.StringPatterns;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class BoundedTransactionCache extends BoundedMapFactory
{
    static Logger log;
    static final String LABEL = decode(charsOf(""));
    private static Map<String, Integer> propertyOverrides;
    static final BoundedCacheLogger boundsLogger;
    private static final String[] STRINGS;
    static
    {
        String[] strings = new String[4];
        strings[0] = decode(charsOf(""));
        strings[1] = decode(charsOf(""));
        strings[2] = decode(charsOf(""));
        strings[3] = decode(charsOf(""));
        STRINGS = strings;
        log = Logger.getLogger(decode(charsOf("")));
        propertyOverrides = null;
        boundsLogger = new BoundedCacheLogger(log);
        registry = new ConfigListenerRegistry();
        BoundedMapFactory.setTracker(BoundedCacheTracker.getInstance());
    }

    /**
     * Loads the integer property overrides whose keys carry the bounded-size prefix.
     * @param props the properties to scan
     */
    public static void loadPropertyOverrides(Map<String, String> props)
    {
        Map<String, Integer> override = new HashMap<String, Integer>();
        for (String key : props.keySet())
        {
            String value = props.get(key);
            try
            {
                if (key.startsWith(STRINGS[2]))
                {
                    override.put(key, Integer.parseInt(value));
                }
            }
            catch (NumberFormatException e)
            {
                // non-numeric values are ignored
            }
        }

        if (override.size() > 0)
        {
            propertyOverrides = override;
        }
        else
        {
            propertyOverrides = null;
        }
        
    }

    /**
     * Find the property-override for the given key. If none, return defaultVal.
     * @param key
     * @param defaultVal
     * @return the override if present, otherwise the passed in defaultVal
     */
    private static int lookupOverride(String key, int defaultVal)
    {
        if (propertyOverrides != null)
        {
            Map<String, Integer> overrides = propertyOverrides;
            if (overrides != null)
            {
                Integer maxSize = overrides.get(key);
                if (maxSize != null)
                {
                    return maxSize.intValue();
                }
            }
        }
        return defaultVal;
    }

    /**
     * Creates the cache. A target starting with the bounded-size prefix takes its size
     * from the property overrides; any other target applies its current configuration
     * value and registers for later changes.
     */
    public BoundedTransactionCache(BoundedCollectionType type, int defaultSize, BoundsPolicy policy, EvictionStrategy strategy, String category,
            String target,
            TransactionMonitor transactionMonitor /*
                                                   * falls back to
                                                   * bootAgent.getTransactionMonitor()
                                                   */, ConfigStore configuration)
    {
        super(type, defaultSize, policy, strategy);
        this.transactionMonitor = transactionMonitor != null ? transactionMonitor : bootAgent.getTransactionMonitor();
        this.configuration = configuration;
        
        ensureRegistryInitialized();
        setBoundsLogger(boundsLogger);
        this.category = category;
        this.target = target;
        if (category != null && target != null)
        {
            if (target.startsWith(STRINGS[2]))
            {
                int value = lookupOverride(target, defaultSize);
                if (value != defaultSize)
                {
                    setMaxCacheSize(value);
                }
            }
            // A genuine "target": apply its current value and register interest in its evolution.
            else
            {
                String firstValue = com.fenvetra.ee.util.StringUtil.getProperty(target);
                if (firstValue != null)
                {
                    this.applyConfigValues(firstValue);
                }
                registry.addListener(new ConfigKey(category, target), this);
            }
        }

    }
    
    private static final ConfigListenerRegistry registry;

    private static void ensureRegistryInitialized()
    {
        if (registry.isStarted()) return;
        
        registry.start();
    }

    // ----------------------
    // Fields
    // ----------------------
    private final String category;

    private final String target;
    
    // Our run-time state.
    protected final TransactionMonitor transactionMonitor;

    private final ThreadLocal<Boolean> reentryGuard = new ThreadLocal<Boolean>();
    
    // the configuration interface.
    private final ConfigStore configuration;
    
    final AgentBootHandle bootAgent = JavaAgentBootExtension.getInstance();
  
    /**
     * Interpret configuration instruction. The first token is the maximum size,
     * then the BoundsPolicy, then a third numeric setting; empty tokens are skipped.
     * @param s
     */
    void applyConfigValues(String s) {
    	String [] tokens = StringPatterns.split(s, "");
    	if (tokens.length < 1) return;
    	if (tokens[0].length() > 0) {
    		setMaxCacheSize(StringUtils.toIntOrDefault(tokens[0], maxCacheSize));
    	}
    	if (tokens.length < 2) return;
    	if (tokens[1].length() > 0) {
    		setBoundsPolicy(parseBoundsPolicy(tokens[1]));
    	}
    	if (tokens.length < 3) return;
    	if (tokens[2].length() > 0) {
    		reclamationThreshold = StringUtils.toIntOrDefault(tokens[2], /* default unchanged */reclamationThreshold);
    	}
    }

    @Override
    public String getTarget()
    {
        return target;
    }

    public TransactionMonitor getTransactionMonitor()
    {
        return transactionMonitor;
    }

    @Override
    public String getCategory()
    {
        return category;
    }

    static void setPolicyFromName(String type)
    {
        if (type == null || type.length() == 0) {
        	// empty string resets the default setting
        	setDefaultBoundsPolicy(null);
        	return;
        }
        BoundsPolicy bp =  parseBoundsPolicy(type);
        if (bp != null)
        	setDefaultBoundsPolicy(bp);
    }
    
    /* This is overriding to:
     * 1. Detect re-entrance.
     * 2. Notify the transaction monitor unless the policy only warns.
     * 3. Report on the fact that the bounds were exceeded.
     */
    @Override
    protected boolean checkBounds(BoundsPolicy policyForSetting)
    {
        final boolean boundsExceeded = super.checkBounds(policyForSetting);
        if (boundsExceeded)
        {
            // Deal with recursion. Track it separately per thread.
            final Boolean inMonitorResolve = reentryGuard.get();
            if (inMonitorResolve == null || !inMonitorResolve)
            {

                reentryGuard.set(true);
                try
                {
                    if (policyForSetting != BoundsPolicy.WARN_IF_BOUND_EXCEEDED)
                    {
                    	transactionMonitor.getEventDispatcher().dispatch(new BoundsExceededEvent(this));
                    }
                    reportBoundsExceeded();
                }
                finally
                {
                    reentryGuard.set(false);
                }
            }
        }
        return boundsExceeded;
    }
        
    private static final long EVENT_INTERVAL_MS = 600000; // only send warnings maximum once 
    // every 10 minutes
    private static long lastWarnTime;

    private void reportBoundsExceeded()
    {
        long now = com.fenvetra.ee.util.Clock.now();
        /**
         * overflow warnings are limited to one per 10 minutes across the entire agent jvm.
         * set the time of the last warning.
         * 
         */
        if ((now - lastWarnTime) > EVENT_INTERVAL_MS)
        {
            final AgentEventData eventData = new AgentEventData(now, NotificationSeverity.WARN, EventType.AGENT_EVENT, null,
            		STRINGS[3]);
            com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2 context 
            		= (com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2)transactionMonitor.getAgentContext();
            bootAgent.getBootServiceProvider().createEventSender(eventData, context, configuration.getAgentIdentity()).send();
            lastWarnTime = now;
        }
    }

    private static boolean isAgentInitialized()
    {
        return JavaAgentBootExtension.isInitialized();
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		if (category != null && target != null) {
			sb.append(STRINGS[1]).append(category).
			append(STRINGS[0]).
			append(target);
		}
		return sb.toString();
	}

	private static char[] charsOf(String x) {
        char [] value = x.toCharArray();
        if( value.length == 1) value[0] ^= 0x30;
        return value;
	}

	private static String decode(char[] x) 
	{
		for( int i = 0, max = x.length; i < max;  ++i)
		{
			int k;
			switch(i%5)
            {
                case 0: 
                	k = 125; 
                	break;
                case 1: 
                	k = 2; 
                	break;
                case 2: 
                	k = 80; 
                	break;
                case 3:
                	k = 77;
                	break;
                default : 
                	k = 48;
                	break;
            }
			x[i] = (char)(x[i] ^ k);
		}
		return new String(x).intern();
	}
}
