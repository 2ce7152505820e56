package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.AgentUnderTest;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.EngineLogWriter;
import com.fenvetra.ee.agent.appagent.services.bciengine.EngineServiceHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.RuleSyncer;
import com.fenvetra.ee.agent.appagent.services.bciengine.TestEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodNameMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransactionMonitorTest {

    static class Cart {
        void add(int n) {
        }
    }

    static class Order {
    }

    /** A rule of the engine: the methods named add of the classes whose names end with the suffix. */
    private static InstrumentationPoint rule(String suffix) {
        ClassNameMatcher rules = new ClassNameMatcher(new StringMatch(StringMatchType.ENDSWITH, suffix));
        rules.addMethodMatcher(new MethodNameMatcher(new StringMatch(StringMatchType.EQUALS, "add"), false));
        return new InstrumentationPoint(rules, TestTransactionInterceptor.class);
    }

    /** The point a scan derives from a rule for one class it matches. */
    private static InstrumentationPoint perClass(InstrumentationPoint rule, String className) {
        return new InstrumentationPoint(new ClassNameMatcher(className, rule.getRuleSet().getMethodSelector()),
                rule.getInterceptorClass(), null, null);
    }

    @Test
    void aRefreshScansTheLoadedClassesAndWithdrawsThePointsOfVanishedRules() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        EngineServiceHolder holder = new EngineServiceHolder(new EngineLogWriter(null), null, null);
        BciEngine engine = TestEngine.withTransformer(holder, Map.of(
                "getRuleProvider", (proxy, method, args) -> holder,
                "isRetransformEnabled", (proxy, method, args) -> {
                    events.add("retransform enabled?");
                    return true;
                },
                "onPointsChanged", (proxy, method, args) -> events.add(args[0] + " added, " + args[1] + " removed")));
        holder.setEngineService(engine);
        ClassTransformer transformer = engine.getTransformer();
        BindingConfigStore bindings = new BindingConfigStore();
        TransactionMonitorService2 monitor = new TransactionMonitorService2(AgentUnderTest.start(), engine, bindings);

        // the engine keeps one rule; an earlier scan derived a point from it for Cart and one from a rule since removed
        InstrumentationPoint active = rule("$Cart");
        InstrumentationPoint vanished = rule("$Order");
        InstrumentationPoint kept = perClass(active, Cart.class.getName());
        InstrumentationPoint dropped = perClass(vanished, Order.class.getName());
        holder.getInstrumentationPoints().add(active);
        monitor.classPointsByPoint.put(active, Map.of(Cart.class.getName(), Set.of(kept)));
        monitor.classPointsByPoint.put(vanished, Map.of(Order.class.getName(), Set.of(dropped)));
        monitor.getRegistered().addAll(Set.of(kept, dropped));
        transformer.addPoint(kept);
        transformer.addPoint(dropped);

        // as the engine starts the monitor, and as its refresh task runs: the boot set the system property of the
        // blank name (the DTD provider's), which is also the monitor's on/off property, to a class name: it stays off
        monitor.start(null);
        monitor.refreshIfStarted();
        assertTrue(events.isEmpty());
        Object bootProperty = System.getProperties().remove("");
        try {
            monitor.start(null);
            assertEquals("retransform enabled?", events.take());
            monitor.refreshIfStarted();
            // the scan of all loaded classes ends by applying the points it kept: the vanished rule's point is withdrawn
            assertEquals("retransform enabled?", events.poll(30, TimeUnit.SECONDS));
            assertEquals("[] added, [" + dropped + "] removed", events.poll(5, TimeUnit.SECONDS));
        } finally {
            System.getProperties().put("", bootProperty);
        }
        assertEquals(Set.of(active), monitor.classPointsByPoint.keySet());
        // the blank prefix makes every class a non-candidate, so no loaded class gets a point of its own
        assertEquals(Set.of(kept), transformer.getPoints());

        // a later scan looks at the classes loaded since and at bootstrap classes, not at those already instrumented
        ClassScanTask scan = new ClassScanTask(monitor, new Class<?>[] {Cart.class, Order.class, String.class, getClass()},
                Map.of(Cart.class.getName(), "", Order.class.getName(), ""), Set.of(Order.class.getName()), Set.of(active),
                false, false, new HashSet<InstrumentationPoint>());
        assertEquals(2, TransactionMonitorService2.runScan(monitor, scan));
        assertEquals(4, scan.index);
        assertTrue(scan.retransformPoints.isEmpty());

        // a rule is not tried on its own interceptor class, nor when its class rule does not match
        ClassContext cart = new ClassContext(Cart.class.getClassLoader(), Cart.class.getName());
        String cartName = Cart.class.getName().replace('.', '/');
        assertFalse(monitor.shouldSkipPoint(active, active.getRuleSet(), Cart.class.getName(), cartName, cart));
        assertTrue(monitor.shouldSkipPoint(vanished, vanished.getRuleSet(), Cart.class.getName(), cartName, cart));
        String interceptorName = TestTransactionInterceptor.class.getName();
        assertTrue(monitor.shouldSkipPoint(active, active.getRuleSet(), interceptorName, interceptorName.replace('.', '/'),
                new ClassContext(null, interceptorName)));
        // a point carries its rule's binding name: a class already bound under it is not tried again
        InstrumentationPoint bound = new RuleSyncer(Logger.getLogger(getClass()), engine).buildRegistration(new ClassMatchRule(
                POJOMatchType.CLASS_NAME, Cart.class.getName(), "add", new String[] {"int"}, interceptorName, "carts"));
        assertFalse(monitor.shouldSkipPoint(bound, bound.getRuleSet(), Cart.class.getName(), cartName, cart));
        bindings.addValue("carts", Cart.class.getName());
        assertTrue(monitor.shouldSkipPoint(bound, bound.getRuleSet(), Cart.class.getName(), cartName, cart));
        monitor.setEnabled(false);
    }

    @Test
    void theBindingStoreKeepsValuesTellsListenersAndReadsItsFile(@TempDir File base) throws Exception {
        BindingConfigStore store = new BindingConfigStore();
        List<String> updates = new ArrayList<String>();
        store.putListener("orders", (name, values) -> updates.add(name + values));
        store.addValue("orders", "a.Order");
        assertTrue(store.containsValue("orders", "a.Order"));
        assertFalse(store.containsValue("orders", "a.Cart"));
        assertFalse(store.containsValue("carts", "a.Order"));
        assertTrue(store.pushValue("orders", "a.Cart"));
        assertFalse(store.pushValue("carts", "a.Cart"));
        assertEquals(List.of("orders[a.Cart]"), updates);

        // the file is <base>/<blank>/<directory>/<blank>, i.e. <base>/<directory>
        AgentContext2 context = TestEngine.answering(AgentContext2.class, Map.of(
                "getBaseDirectory", (proxy, method, args) -> base.getPath(), "getDirectoryName", (proxy, method, args) -> "app"));
        File file = new File(base, "app");
        Files.write(file.toPath(), List.of("<bindings"));
        store.initialize(context);
        assertEquals(file, store.getConfigFile());
        assertThrows(SAXException.class, store::readConfigMap);
        // a well-formed file is read, but its element names, blank in the store, match no element
        Files.write(file.toPath(), List.of("<config><bindings><binding name='orders' value='a.Invoice'/></bindings></config>"));
        store.initialize(context);
        assertFalse(store.containsValue("orders", "a.Invoice"));
        assertEquals(List.of("orders[a.Cart]"), updates);
    }
}
