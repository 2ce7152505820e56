/*
 * Keeps, per service and property name pair, a queue of weak references to BoundedTransactionCache
 * listeners and forwards configuration changes to them. addListener gives a listener the current
 * value, queues a weak reference to it, and registers this object with the config manager the
 * first time a key appears. servicePropertyChanged then hands new values to live listeners and
 * drops collected ones. One pair, table entries 4 and 2, instead sets the BoundedTransactionCache
 * policy. A successful start schedules run, which drains the reference queue and purges stale
 * entries.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.AgentBootHandle;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.JavaAgentCore;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.ConcurrentMapAdapter;
import com.fenvetra.ee.util.javaspecific.AgentTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

class ConfigListenerRegistry implements AgentComponent, AgentTask
{

    /**
     * Used both as the initial delay and as the period of the scheduled purge run.
     */
    private static final long refreshSeconds = 60;
    /**
     * New keys enter only through putIfAbsent in addListener, so all threads share one queue per
     * key; ConcurrentLinkedQueue lets removal during iteration run alongside adds.
     */
    private final ConcurrentMapAdapter<ConfigKey, Queue<WeakListenerRef>> listenersByKey;
    /**
     * Each WeakListenerRef is created against this queue, so it is enqueued once its listener is
     * cleared; run polls it to learn which listener queues need purging.
     */
    private final ReferenceQueue<BoundedTransactionCache> collectedRefs;
    /**
     * Set only at the end of start, so a true value from isStarted means registration and
     * scheduling have both happened.
     */
    private volatile boolean started;
    /**
     * getConfigManager reaches the kernel through this, so every lookup and registration depends
     * on it.
     */
    static final AgentBootHandle bootExtension;
    private static final String[] encodedStrings;


    ConfigListenerRegistry()
    {
        this.listenersByKey = new ConcurrentMapAdapter<ConfigKey, Queue<WeakListenerRef>>();
        this.collectedRefs = new ReferenceQueue<BoundedTransactionCache>();
        if (!(isAgentInitialized())) {
            return;
        }
    }

    boolean isStarted() {
        return this.started;
    }

    /**
     * The lock and the started check make repeated or concurrent calls register and schedule at
     * most once; before agent initialization it returns without setting started, so a later call
     * can still finish the start.
     */
    synchronized void start() {
        if ((this.started) || (!(isAgentInitialized()))) {
            return;
        }
        // Registering before the initial read means a change landing after the read still reaches
        // servicePropertyChanged.
        registerConfigListener(ConfigListenerRegistry.encodedStrings[4], ConfigListenerRegistry.encodedStrings[2], this);

        String configValue = lookupConfigValue(new ConfigKey(ConfigListenerRegistry.encodedStrings[4], ConfigListenerRegistry.encodedStrings[2]));
        if (configValue != null) {
            BoundedTransactionCache.setPolicyFromName(configValue);
        }

        AgentConfiguration.getScheduler().scheduleRepeating(this, refreshSeconds, refreshSeconds, AgentTimeUnit.SECONDS);
        BoundedTransactionCache.log.info(ConfigListenerRegistry.encodedStrings[3]);
        this.started = true;
    }

    /**
     * The listener is configured with the current value before it is queued, so it starts correct
     * even if no change ever arrives.
     */
    void addListener(ConfigKey key, BoundedTransactionCache listener) {
        String configValue = lookupConfigValue(key);
        if (configValue != null) {
            listener.applyConfigValues(configValue);
        }

        Queue listenerList = this.listenersByKey.get(key);
        if (listenerList == null) {
            listenerList = new ConcurrentLinkedQueue();
            // When two threads race on a new key, only one queue wins; the loser adopts it and
            // only the winner registers, so each key is registered at most once. If no config
            // manager exists at that moment, registration is skipped and, since the key is now
            // present, never retried.
            Queue returnedList = this.listenersByKey.putIfAbsent(key, listenerList);

            if (returnedList != null)
                listenerList = returnedList;
            else {
                registerConfigListener(key.serviceName, key.propertyName, this);
            }

        }

        // The reference remembers its owner queue so run can purge exactly that queue once the
        // listener is collected.
        listenerList.add(new WeakListenerRef(listener, listenerList, this.collectedRefs));
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String newValue)
    {
        // With AgentFlags.singlePass set, the policy property also goes on to listener delivery
        // and the loop below ends after its first element.
        boolean zg = AgentFlags.singlePass;

        if ((serviceName.equals(ConfigListenerRegistry.encodedStrings[4])) && (propertyName.equals(ConfigListenerRegistry.encodedStrings[2])))
        {
            // With the flag clear, the policy property stops here and is not forwarded to
            // listeners queued under the same key.
            BoundedTransactionCache.setPolicyFromName(newValue);
            if (!(zg)) {
                return;
            }

        }

        ConfigKey key = new ConfigKey(serviceName, propertyName);
        Queue listenerList = this.listenersByKey.get(key);
        if (listenerList == null) {
            return;
        }
        Iterator it = listenerList.iterator();
        do
        {
            if (!(it.hasNext())) {
                return;
            }
            BoundedTransactionCache listener;
            // A live listener gets the new value and the loop moves on; a cleared reference falls
            // through to the removal, so delivery also purges stale entries.
            if ((listener = (BoundedTransactionCache)((WeakReference)it.next()).get()) != null)
            {
                listener.applyConfigValues(newValue);
                if (!(zg)) {
                    continue;
                }

            }

            // listener was collected; drop its stale reference
            it.remove();
        }
        while (!(zg));
    }

    /**
     * Walks config manager, service config, config data and properties map in turn; a null at any
     * step yields null instead of an exception.
     */
    private static final String lookupConfigValue(ConfigKey key)
    {
        String value = null;
        IConfigManager configManager;
        if ((configManager = getConfigManager()) == null) {
            return value;
        }
        ServiceConfig serviceConfig;
        if ((serviceConfig = configManager.getServiceConfig(key.serviceName)) != null) {
            ConfigData configData;
            if ((configData = serviceConfig.getConfigData()) != null) {
                Map configProps;
                if ((configProps = configData.getProperties()) != null) {
                    value = (String)configProps.get(key.propertyName);
                }
            }
        }
        return value;
    }

    // Purges every queue that holds a reference whose listener has been collected.
    public void run()
    {
        boolean zg = AgentFlags.singlePass;
        // Records queues already purged in this pass: three cleared references from one queue
        // cause one purgeQueue call and two skips.
        Set visitedQueues = new HashSet();
        WeakListenerRef ref;

        // poll does not block, so the loop ends once no cleared reference is waiting; with
        // AgentFlags.singlePass set it stops after one.
        while ((ref = (WeakListenerRef)this.collectedRefs.poll()) != null)
        {
            if ((BoundedTransactionCache.eventHandler != null) && (BoundedTransactionCache.eventHandler.isTraceEnabled())) {
                BoundedTransactionCache.eventHandler.trace(ConfigListenerRegistry.encodedStrings[5] + ref.toString());
            }

            Queue queue = ref.getOwnerQueue();

            if (!(visitedQueues.contains(queue))) {
                visitedQueues.add(queue);
                purgeQueue(queue);
            }

            if (zg) break; 
        }
    }

    /**
     * Removes every reference whose listener is gone, including ones not yet polled; those are
     * polled in a later run and cause a rescan of a queue that may already be clean.
     */
    private void purgeQueue(Queue<WeakListenerRef> queue)
    {
        boolean zg = AgentFlags.singlePass;
        Iterator it;
        if ((it = queue.iterator()).hasNext())
        {
            do
            {
                WeakListenerRef ref = (WeakListenerRef)it.next();

                if (ref.get() == null) {
                    it.remove();
                    if ((BoundedTransactionCache.eventHandler != null) && (BoundedTransactionCache.eventHandler.isTraceEnabled())) {
                        BoundedTransactionCache.eventHandler.trace(ConfigListenerRegistry.encodedStrings[1] + ref.toString() + ConfigListenerRegistry.encodedStrings[0] + queue.toString());
                    }

                }

                if (!(it.hasNext())) {
                    break;
                }
            }
            while (!(zg));
        }
    }

    /**
     * Returns null while the agent core or its kernel is unavailable, which callers treat as no
     * configuration.
     */
    private static IConfigManager getConfigManager() {
        JavaAgentCore agentCore = bootExtension.getJavaAgent();
        if (agentCore == null) {
            return null;
        }
        IKernel k = agentCore.getKernel();
        return k == null ? null : k.getConfigManager();
    }

    /**
     * Silently does nothing without a config manager.
     */
    private static void registerConfigListener(String serviceName, String propertyName, AgentComponent listener)
    {
        IConfigManager configManager;
        if ((configManager = getConfigManager()) != null)
            configManager.registerConfigPropertyChangeListener(serviceName, propertyName, listener);
    }

    private static boolean isAgentInitialized() {
        return JavaAgentBootExtension.isInitialized();
    }
    /**
     * Fills the six-entry table used for the policy key, the start log message and trace text;
     * each character is XORed with one of five keys picked by its index modulo 5, so index 7 uses
     * the key for position 2.
     */
    static
    {
        String[] arrstring = new String[6];
        char[] arrc = "".toCharArray();
        int n = arrc.length;
        char[] arrc2 = arrc;
        int n2 = 0;
        while ((n = n) > n2) {
            char[] arrc3 = arrc2;
            int n3 = n2;
            char c = arrc3[n3];
            int n4 = n2 % 5;
            int n5 = n4 != 0 ? (n4 != 1 ? (n4 != 2 ? (n4 != 3 ? 90 : 35) : 13) : 11) : 78;
            arrc3[n3] = (char)(c ^ n5);
            n2++;
        }
        arrstring[0] = new String(arrc2).intern();
        char[] arrc4 = "".toCharArray();
        int n6 = arrc4.length;
        char[] arrc5 = arrc4;
        int n7 = 0;
        while ((n6 = n6) > n7) {
            char[] arrc6 = arrc5;
            int n8 = n7;
            char c = arrc6[n8];
            int n9 = n7 % 5;
            int n10 = n9 != 0 ? (n9 != 1 ? (n9 != 2 ? (n9 != 3 ? 90 : 35) : 13) : 11) : 78;
            arrc6[n8] = (char)(c ^ n10);
            n7++;
        }
        arrstring[1] = new String(arrc5).intern();
        char[] arrc7 = "".toCharArray();
        int n11 = arrc7.length;
        char[] arrc8 = arrc7;
        int n12 = 0;
        while ((n11 = n11) > n12) {
            char[] arrc9 = arrc8;
            int n13 = n12;
            char c = arrc9[n13];
            int n14 = n12 % 5;
            int n15 = n14 != 0 ? (n14 != 1 ? (n14 != 2 ? (n14 != 3 ? 90 : 35) : 13) : 11) : 78;
            arrc9[n13] = (char)(c ^ n15);
            n12++;
        }
        arrstring[2] = new String(arrc8).intern();
        char[] arrc10 = "".toCharArray();
        int n16 = arrc10.length;
        char[] arrc11 = arrc10;
        int n17 = 0;
        while ((n16 = n16) > n17) {
            char[] arrc12 = arrc11;
            int n18 = n17;
            char c = arrc12[n18];
            int n19 = n17 % 5;
            int n20 = n19 != 0 ? (n19 != 1 ? (n19 != 2 ? (n19 != 3 ? 90 : 35) : 13) : 11) : 78;
            arrc12[n18] = (char)(c ^ n20);
            n17++;
        }
        arrstring[3] = new String(arrc11).intern();
        char[] arrc13 = "".toCharArray();
        int n21 = arrc13.length;
        char[] arrc14 = arrc13;
        int n22 = 0;
        while ((n21 = n21) > n22) {
            char[] arrc15 = arrc14;
            int n23 = n22;
            char c = arrc15[n23];
            int n24 = n22 % 5;
            int n25 = n24 != 0 ? (n24 != 1 ? (n24 != 2 ? (n24 != 3 ? 90 : 35) : 13) : 11) : 78;
            arrc15[n23] = (char)(c ^ n25);
            n22++;
        }
        arrstring[4] = new String(arrc14).intern();
        char[] arrc16 = "".toCharArray();
        int n26 = arrc16.length;
        char[] arrc17 = arrc16;
        int n27 = 0;
        while ((n26 = n26) > n27) {
            char[] arrc18 = arrc17;
            int n28 = n27;
            char c = arrc18[n28];
            int n29 = n27 % 5;
            int n30 = n29 != 0 ? (n29 != 1 ? (n29 != 2 ? (n29 != 3 ? 90 : 35) : 13) : 11) : 78;
            arrc18[n28] = (char)(c ^ n30);
            n27++;
        }
        arrstring[5] = new String(arrc17).intern();
        encodedStrings = arrstring;
        bootExtension = JavaAgentBootExtension.getInstance();
    }
}
