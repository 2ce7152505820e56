/*
 * Holds each service's properties and one list of class match rules that every service shares. It
 * tells registered components when the controller changes a property. Every ConfigData made here
 * gets the same rules list. So rulesChanged refills that one list in place, and every service sees
 * the new rules without new config objects. Listeners are keyed by the pair of service name and
 * property name. propertyChanged stores the value first and only then calls each listener of that
 * pair.
 */
package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.standin.ControllerStandIn;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The configuration the controller sends, by service, and the listeners of each property. */
class KernelConfigManager implements IConfigManager, ControllerStandIn.PropertyListener {

    private static final Logger LOG = Logger.getLogger(KernelConfigManager.class);

    /**
     * One config per service name; getServiceConfig adds an empty one for a name not seen before.
     */
    private final Map<String, ServiceConfig> configs = new ConcurrentHashMap<String, ServiceConfig>();
    /**
     * The key is a two-element list of service and property name. List equality goes by elements,
     * so a fresh Arrays.asList with the same names finds the entry.
     */
    private final Map<List<String>, List<AgentComponent>> listeners = new ConcurrentHashMap<List<String>, List<AgentComponent>>();

    /** The rules of every service's configuration data, replaced in place when the controller's rules change. */
    private final List<ClassMatchRule> rules = new CopyOnWriteArrayList<ClassMatchRule>();

    /**
     * The properties by service, and the rule definitions (match type, class, method, parameter types, interceptor
     * class, and optionally a binding name).
     */
    KernelConfigManager(Map<String, Map<String, String>> serviceProperties, List<String[]> ruleDefinitions) {
        // Fills the shared list that each ConfigData built below holds.
        rulesChanged(ruleDefinitions);
        for (Map.Entry<String, Map<String, String>> service : serviceProperties.entrySet()) {
            // The properties are copied into a concurrent map, because propertyChanged writes into
            // it later while services read it.
            configs.put(service.getKey(), new ServiceConfig(new ConfigData(new ConcurrentHashMap<String, String>(service.getValue()), rules)));
        }
    }

    public ServiceConfig getServiceConfig(String serviceName) {
        ServiceConfig config = configs.get(serviceName);
        if (config == null) {
            // putIfAbsent followed by get means two threads asking at once both end up with the
            // same config.
            configs.putIfAbsent(serviceName, new ServiceConfig(new ConfigData(new ConcurrentHashMap<String, String>(), rules)));
            config = configs.get(serviceName);
        }
        return config;
    }

    public void registerConfigPropertyChangeListener(String serviceName, String propertyName, AgentComponent listener) {
        List<String> key = Arrays.asList(serviceName, propertyName);
        // An existing list is kept; the same listener registered twice is added twice and will be
        // called twice.
        listeners.putIfAbsent(key, new CopyOnWriteArrayList<AgentComponent>());
        listeners.get(key).add(listener);
    }

    public void registerConfigPropertyChangeListener(String serviceName, String[] propertyNames, AgentComponent listener) {
        for (String propertyName : propertyNames) {
            registerConfigPropertyChangeListener(serviceName, propertyName, listener);
        }
    }

    /** Replaces the rules with the definitions; one whose match type is unknown is logged and skipped. */
    public void rulesChanged(List<String[]> ruleDefinitions) {
        // Definitions are read into a separate list first, so one that fails to parse is skipped
        // without touching the others.
        List<ClassMatchRule> read = new ArrayList<ClassMatchRule>();
        for (String[] rule : ruleDefinitions) {
            try {
                // Element 3 is split on commas: "" gives no parameter types, and
                // "int,java.lang.String" gives two. A sixth element is the binding name; with only
                // five it is null. An unknown match type makes valueOf throw
                // IllegalArgumentException, which is caught below.
                read.add(new ClassMatchRule(POJOMatchType.valueOf(rule[0]), rule[1], rule[2],
                        rule[3].isEmpty() ? new String[0] : rule[3].split(","), rule[4], rule.length > 5 ? rule[5] : null));
            } catch (IllegalArgumentException e) {
                LOG.warn(Arrays.toString(rule), e);
            }
        }
        rules.clear();
        rules.addAll(read);
    }

    /** Stores the new value and tells each listener of that property. */
    public void propertyChanged(String service, String property, String value) {
        // The value is stored before any listener runs, so a listener reading the config sees the
        // new value. An unknown service gets a config made for it here.
        getServiceConfig(service).getConfigData().getProperties().put(property, value);
        List<AgentComponent> registered = listeners.get(Arrays.asList(service, property));
        if (registered != null) {
            for (AgentComponent listener : registered) {
                // A listener that throws is logged, and the remaining listeners are still called.
                try {
                    listener.servicePropertyChanged(service, property, value);
                } catch (Throwable t) {
                    LOG.error(listener + " " + property, t);
                }
            }
        }
    }
}
