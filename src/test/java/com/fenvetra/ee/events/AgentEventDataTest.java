package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class AgentEventDataTest {

    @Test
    void eventAsTheCallersBuildIt() {
        // BoundedTransactionCache and ClassRetransformer pass no details
        AgentEventData event = new AgentEventData(5L, NotificationSeverity.WARN, EventType.AGENT_EVENT, null, "full");
        AgentEventData same = new AgentEventData(5L, NotificationSeverity.WARN, EventType.AGENT_EVENT,
                Collections.<String, String>emptyMap(), "full");
        assertEquals(event, same);
        assertEquals(event.hashCode(), same.hashCode());
        assertNotEquals(event, new AgentEventData(5L, NotificationSeverity.ERROR, EventType.AGENT_EVENT, null, "full"));
        // the labels are blank: toString is the bare values, one per line
        assertEquals("AGENT_EVENT\n5\nfull\nWARN\n{}\n[]\n{}\n{}\n", event.toString());

        Map<String, String> details = Collections.singletonMap("k", "v");
        AgentEventData formatted = new AgentEventData(6L, NotificationSeverity.INFO, EventType.AGENT_EVENT, details,
                new EventMessage("%d classes", 3));
        assertEquals("3 classes", formatted.getSummary());
        assertEquals(details, formatted.getEventDetails());

        AgentEventData withId = new AgentEventData(7L, NotificationSeverity.ERROR, EventType.AGENT_EVENT, null, "s", 42L);
        withId.addErrorID(Set.of(43L));
        assertEquals(Set.of(42L, 43L), withId.getErrorIDs());
        assertNotEquals(withId, new AgentEventData(7L, NotificationSeverity.ERROR, EventType.AGENT_EVENT, null, "s"));
    }
}
