/*
 * Asks a LoadedClassBrowser built on the running engine about classes already loaded. It checks
 * Fixture's methods with their instrumented flags and interceptor descriptions, interface names
 * found by prefix, an unknown class, and the package and class listings.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.AgentUnderTest;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transientoperations.MethodBrowseInfo;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoadedClassBrowserTest {

    @Test
    void browsesTheMethodsOfLoadedClassesWithTheirInstrumentedFlags() throws Exception {
        BciEngine engine = AgentUnderTest.engine();
        // Calling idle makes sure Fixture is loaded, and so transformed, before it is browsed.
        new Fixture().idle();
        LoadedClassBrowser browser = new LoadedClassBrowser(engine);
        Map<String, MethodBrowseInfo> methods = new HashMap<String, MethodBrowseInfo>();
        // Methods are keyed by name, so overloads would overwrite each other; Fixture declares
        // none.
        for (MethodBrowseInfo info : browser.browseMethods(Fixture.class.getName()).getMethodsInfo()) {
            methods.put(info.getName(), info);
        }
        assertTrue(methods.get("work").isInstrumented());
        // The description is RecordingInterceptor's getDescription text, the interceptor the
        // configuration binds to work.
        assertEquals("records calls", methods.get("work").getInterceptorDescription());
        assertFalse(methods.get("idle").isInstrumented());
        assertTrue(browser.listInterfacesByPrefix("java.util.Lis", null).contains("java.util.List"));
        // For a class that is not loaded, the browse result holds null rather than an empty list.
        assertNull(browser.browseMethods("no.such.Class").getMethodsInfo());
        // the blank excluded-class pattern matches every class, so package and class listings are empty
        assertTrue(browser.listPackageNames(2, false, new StringMatch(StringMatchType.EQUALS, "none")).isEmpty());
        assertTrue(browser.mapClassesByPrefix("com", null).isEmpty());
    }
}
