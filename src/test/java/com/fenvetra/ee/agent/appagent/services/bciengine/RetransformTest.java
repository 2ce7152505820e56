package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.AgentUnderTest;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxReporter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static com.fenvetra.ee.agent.appagent.AgentUnderTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RetransformTest {

    private static InstrumentationPoint pointFor(Class<?> target) {
        return new InstrumentationPoint(new ClassNameMatcher(target.getName(), new StringMatch(StringMatchType.EQUALS, "run"), true),
                RecordingInterceptor.class);
    }

    @Test
    void loadedClassesAreRetransformedByClassByNameAndLaterAndFailuresAreReported() throws Exception {
        BciEngine engine = AgentUnderTest.engine();
        LateFixture byClass = new LateFixture();
        LateFixture.ByName byName = new LateFixture.ByName();
        byClass.run();
        byName.run();
        engine.getRuleProvider().register(pointFor(LateFixture.class));
        engine.getRuleProvider().register(pointFor(LateFixture.ByName.class));
        RecordingInterceptor.EVENTS.clear();
        byClass.run();
        // the point set retransform finds nothing: ExcludedClassFilter's blank pattern excludes every class
        assertTrue(RecordingInterceptor.EVENTS.isEmpty());

        assertTrue(((BciEngineService) engine).instrumentClasses(LateFixture.class));
        assertTrue(engine.instrumentClasses(LateFixture.ByName.class.getName()));
        waitFor(() -> {
            RecordingInterceptor.EVENTS.clear();
            byClass.run();
            byName.run();
            return RecordingInterceptor.EVENTS.size() == 4;
        });
        assertEquals("end run 2 null", RecordingInterceptor.EVENTS.get(3));

        // a class whose load-time transform was put off is transformed later, from its original bytes
        Class<?> deferred = LateFixture.Deferred.class;
        engine.getRuleProvider().register(pointFor(deferred));
        ClassRetransformer retry = engine.getDeferredClassQueue();
        // one that fails with an error (its loader misses a class it needs) does not stop the classes queued after it
        retry.enqueue(new ClassContext(new ClassLoader(null) {
            protected Class<?> findClass(String name) {
                throw new NoClassDefFoundError(name);
            }
        }, "gen/Broken"), new byte[0]);
        retry.enqueue(new ClassContext(deferred.getClassLoader(), deferred.getName()), TestEngine.bytesOf(deferred));
        retry.run();
        RecordingInterceptor.EVENTS.clear();
        new LateFixture.Deferred().run();
        assertEquals(2, RecordingInterceptor.EVENTS.size());

        // a class the JVM cannot retransform: the failure is published and reported to the controller
        int published = JmxReporter.getInstance().getPublishedCount();
        ((BciEngineService) engine).instrumentClasses(int.class);
        waitFor(() -> JmxReporter.getInstance().getPublishedCount() > published);
        // so is the retry's event of the classes it transformed, and each report is one line
        waitFor(() -> AgentUnderTest.received(AgentUnderTest.logsDir(), "event").stream()
                .anyMatch(event -> event.contains(deferred.getName())));
        List<String> received = Files.readAllLines(new File(AgentUnderTest.logsDir(), "controller-received.log").toPath());
        assertTrue(received.stream().allMatch(line -> line.contains("\t")), String.join("\n", received));
        engine.getRuleProvider().removePoints(Collections.singleton(pointFor(deferred)));
    }
}
