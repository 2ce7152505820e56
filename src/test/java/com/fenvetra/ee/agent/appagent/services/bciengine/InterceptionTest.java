/*
 * Drives the agent started by AgentUnderTest against Fixture, whose methods the test configuration
 * binds to RecordingInterceptor, and compares the event strings that were recorded. The first test
 * checks entry and exit events for a normal and a thrown return. It also checks that disabling the
 * delegator suppresses events and that privileged mode makes the begin call inside doPrivileged.
 * The second test calls the engine's transformer directly and expects null, meaning unchanged, for
 * classes it must not alter.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.AgentUnderTest;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InterceptionTest {

    @Test
    void aConfiguredMethodRunsItsInterceptorAtEntryAndAtEveryExit() throws Exception {
        // Called for its effect: the engine must be running before Fixture is first loaded, so the
        // class is transformed as it loads.
        AgentUnderTest.engine();
        // EVENTS is static and shared by all tests, so it is cleared before each expected
        // sequence.
        RecordingInterceptor.EVENTS.clear();
        Fixture fixture = new Fixture();
        assertEquals(9L, fixture.work(3));
        assertThrows(IllegalStateException.class, fixture::fail);
        assertEquals(42, fixture.idle());
        // idle produces no events, so only work and fail appear; fail's end event carries a null
        // return value and the thrown exception, work's carries 9 and null.
        assertEquals(List.of("begin work[3]", "end work 9 null",
                "begin fail[]", "end fail null java.lang.IllegalStateException: planned"), RecordingInterceptor.EVENTS);

        RecordingInterceptor.EVENTS.clear();
        // disable and enable are paired in try/finally so a failing call cannot leave interception
        // off for the tests that follow.
        BaseMethodInterceptorDelegatorBoot.disable();
        try {
            fixture.work(2);
        } finally {
            BaseMethodInterceptorDelegatorBoot.enable();
        }
        assertTrue(RecordingInterceptor.EVENTS.isEmpty());

        // In privileged mode RecordingInterceptor finds a doPrivileged frame on the stack at entry
        // and adds the "privileged " prefix; the end event carries no such mark.
        BaseMethodInterceptorDelegatorBoot.setUsePrivilegedAction(true);
        try {
            fixture.work(2);
        } finally {
            BaseMethodInterceptorDelegatorBoot.setUsePrivilegedAction(false);
        }
        assertEquals(List.of("privileged begin work[2]", "end work 4 null"), RecordingInterceptor.EVENTS);
    }

    @Test
    void theAgentsOwnClassesAndClassesNoPointSelectsAndTransformsThatFailAreLeftAsTheyAre() throws Exception {
        ClassTransformer transformer = AgentUnderTest.engine().getTransformer();
        byte[] bytes = TestEngine.bytesOf(InterceptionTest.class);
        String name = InterceptionTest.class.getName().replace('.', '/');
        // This test class is selected by no point, so the transformer returns null.
        assertNull(transformer.transform(getClass().getClassLoader(), name, null, null, bytes));
        // the agent's own classes are left as they are, whatever the rules select
        assertNull(transformer.transform(getClass().getClassLoader(), Fixture.class.getName().replace('.', '/'), null,
                ClassTransformer.class.getProtectionDomain(), TestEngine.bytesOf(Fixture.class)));
        // bytes that are no class file make the transform throw: the engine catches it and leaves the class unchanged
        assertNull(transformer.transform(getClass().getClassLoader(), Fixture.class.getName().replace('.', '/'), null, null,
                new byte[] {1, 2, 3}));
    }
}
