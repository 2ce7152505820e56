/*
 * Starts the agent, builds a two-entry bounded map whose cache only warns on overflow, and sends
 * every dispatched event into a local list through an anonymous monitor. It then changes the
 * policy property through the kernel's config manager and checks three things: puts past the bound
 * are refused, each refused put is dispatched, and the agent's event log gains exactly one entry.
 * A blank property value afterwards returns the cache to its own warning policy. The log's event
 * count is read before the property change, so only events raised by this test are counted.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.AgentUnderTest;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EventDispatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.standin.ControllerStandIn;
import com.fenvetra.ee.util.collections.bounded.BoundedCollectionType;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.EvictionStrategy;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 12: a bounds policy from a property change; an overflow is refused, dispatched, and sent once as an event. */
class BoundedCachePolicyTest {

    @Test
    void thePolicyOfAPropertyChangeRefusesTheOverflowAndOneEventIsSent() throws Exception {
        AgentUnderTest.start();
        List<Object> dispatched = new CopyOnWriteArrayList<Object>();
        TransactionMonitor monitor = new TransactionMonitor() {
            public EventDispatcher getEventDispatcher() {
                // The method reference acts as the EventDispatcher, so each event the cache
                // dispatches ends up in the dispatched list.
                return dispatched::add;
            }

            public AgentContext getAgentContext() {
                return null;
            }

            public Object getMonitorContext() {
                return null;
            }
        };
        // The cache starts with a bound of 2, a warn-only policy and no eviction, and it gets the
        // agent's config store as well as the monitor above.
        BoundedTransactionCache cache = new BoundedTransactionCache(BoundedCollectionType.MAP, 2, BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
                EvictionStrategy.NONE, "cache", "target", monitor, AgentConfiguration.getConfigStore());
        // The map's bound equals the cache's, so the third put is the first one past the limit.
        BoundedMap<String, String> map = new BoundedMap<String, String>(2, cache);

        // the controller changes the policy property, whose service and name are blank
        ControllerStandIn.PropertyListener controller = (ControllerStandIn.PropertyListener)
                JavaAgentBootExtension.getInstance().getJavaAgent().getKernel().getConfigManager();
        // Baseline taken before the property change, so earlier agent events do not skew the count
        // checked below.
        int eventsBefore = AgentUnderTest.received(AgentUnderTest.logsDir(), "event").size();
        controller.propertyChanged("", "", "REJECT_IF_BOUND_EXCEEDED");
        // Against a bound of 2, "a" and "b" fit, while "c" and "d" each overflow. That gives two
        // dispatched events but, as asserted below, only one new line in the event log.
        for (String key : List.of("a", "b", "c", "d")) {
            map.put(key, key);
        }
        assertEquals(Set.of("a", "b"), map.keySet());
        assertEquals(2, dispatched.size());
        assertTrue(dispatched.get(0) instanceof BoundsExceededEvent);
        List<String> events = AgentUnderTest.received(AgentUnderTest.logsDir(), "event");
        assertEquals(eventsBefore + 1, events.size());
        // The one logged event is checked at index eventsBefore, the first entry added after the
        // baseline.
        assertTrue(events.get(eventsBefore).contains("WARN"));

        // a blank value resets the policy to the cache's own, which only warns
        controller.propertyChanged("", "", "");
        map.put("e", "e");
        assertTrue(map.containsKey("e"));
        // Under the warning policy "e" is stored beyond the bound, and the dispatched count stays
        // at 2.
        assertEquals(2, dispatched.size());
    }
}
