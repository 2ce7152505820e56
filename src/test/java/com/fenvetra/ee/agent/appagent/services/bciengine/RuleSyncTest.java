/*
 * Tests how rules become instrumentation points. The first test feeds a ClassMatchRule through a
 * RuleSyncer into an engine proxy whose transformer is a real ClassTransformer, logging each
 * onPointsChanged call as added and removed counts. The second test loads a rule list through an
 * EngineServiceHolder, changes the list in place and reloads it. The third test reads an
 * interceptor XML file and expects no rules.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuleSyncTest {

    @Test
    void syncedPointsAreAddedToAndRemovedFromTheTransformer() throws Exception {
        List<String> changes = new ArrayList<String>();
        // onPointsChanged receives the added and removed point sets as its first two arguments;
        // each call is logged as "N+M-", so "1+0-" means one added and none removed.
        BciEngine engine = TestEngine.withTransformer(null, Map.of("onPointsChanged", (proxy, method, args) ->
                changes.add(((Set<?>) args[0]).size() + "+" + ((Set<?>) args[1]).size() + "-")));
        ClassTransformer transformer = engine.getTransformer();
        RuleSyncer syncer = new RuleSyncer(Logger.getLogger(RuleSyncTest.class), engine);

        ClassMatchRule rule = new ClassMatchRule(POJOMatchType.CLASS_NAME, "demo.Cart", "add", new String[] {"int"},
                RecordingInterceptor.class.getName());
        // registerRule stages the rule; apply returns true here because the point set changes, and
        // the point is read from the transformer after commit.
        syncer.registerRule(rule);
        assertTrue(syncer.apply());
        syncer.commit();
        InstrumentationPoint point = transformer.getPoints().iterator().next();
        assertEquals(RecordingInterceptor.class, point.getInterceptorClass());
        // The point's interceptor id resolves, through the boot-side registry, to the description
        // RecordingInterceptor gives.
        assertEquals("records calls", com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot
                .getInterceptorDescription(point.getInterceptorId()));

        syncer.registerRule(rule);
        // Registering the same rule again leaves the points as they are, so apply returns false
        // and onPointsChanged is not called.
        assertFalse(syncer.apply());
        syncer.unregister(point);
        // Unregistering the point and applying removes it from the transformer, which gives the
        // second change entry with one removed.
        assertTrue(syncer.apply());
        assertTrue(transformer.getPoints().isEmpty());
        assertEquals(List.of("1+0-", "0+1-"), changes);

        // a rule whose interceptor is not known builds no point
        assertNull(syncer.buildRegistration(new ClassMatchRule(POJOMatchType.CLASS_NAME, "demo.Cart", "add", new String[0],
                "demo.NoSuchInterceptor")));
    }

    @Test
    void rulesThatCannotBeBuiltAreSkippedAndAReloadLoadsTheRulesTheListHoldsThen() throws Exception {
        // With no answers, the AgentLogger proxy accepts every log call and does nothing.
        AgentLogger log = TestEngine.answering(AgentLogger.class, Map.of());
        EngineServiceHolder holder = new EngineServiceHolder(new EngineLogWriter(log), log, null);
        // The holder and the engine refer to each other, because the engine's transformer is built
        // on the holder, so the engine is set after both exist.
        holder.setEngineService(TestEngine.withTransformer(holder, Map.of()));
        String interceptor = RecordingInterceptor.class.getName();
        List<ClassMatchRule> rules = new CopyOnWriteArrayList<ClassMatchRule>(List.of(
                new ClassMatchRule(POJOMatchType.INHERITS_FROM_CLASS, "demo.Base", "add", new String[0], interceptor),
                new ClassMatchRule(POJOMatchType.CLASS_NAME, "demo.Cart", "add", new String[0], interceptor)));
        holder.loadRules(rules);
        // Of the two rules only the demo.Cart one yields a point; the demo.Base rule gives none,
        // and the load goes on without failing.
        assertEquals("[*EQUALS add[] -> " + interceptor + "]", holder.getInstrumentationPoints().toString());

        rules.set(1, new ClassMatchRule(POJOMatchType.CLASS_NAME, "demo.Shop", "buy", new String[0], interceptor));
        // reloadRules reads the list as it stands now, which is why it is a CopyOnWriteArrayList
        // changed in place. It returns the class names of all rules, demo.Base included, while the
        // new demo.Shop rule's point replaces the old one.
        assertEquals(List.of("demo.Base", "demo.Shop"), List.of(holder.reloadRules("")));
        assertEquals("[*EQUALS buy[] -> " + interceptor + "]", holder.getInstrumentationPoints().toString());
    }

    @Test
    void anInterceptorFileWithBlankElementNamesGivesNoPoints(@TempDir File dir) throws Exception {
        File file = new File(dir, "interceptors.xml");
        Files.write(file.toPath(), List.of("<interceptors><interceptor><type>x</type></interceptor></interceptors>"));
        // the element names the reader looks for are blank, so no element of the file is read as a rule
        assertTrue(new XmlInterceptorConfig(file.getPath()).getRules().isEmpty());
    }
}
