/*
 * Drives the static interceptor switch against a real delegator. It checks that disable and enable
 * pass through to that delegator, and that the agent-disabled flag overrides enable. It also
 * checks that the switch reports disabled while no delegator is installed. Finally it restores the
 * installed, enabled state for other tests in the JVM.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IBaseMethodInterceptorDelegator;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InterceptorSwitchTest {

    @Test
    void theStaticSwitchReachesTheInstalledDelegator() {
        BaseMethodInterceptorDelegatorImpl installed = new BaseMethodInterceptorDelegatorImpl();
        // The static switch forwards to whichever delegator was installed last.
        BaseMethodInterceptorDelegatorBoot.setDelegator(installed);
        try {
            assertFalse(BaseMethodInterceptorDelegatorBoot.isDisabled());
            BaseMethodInterceptorDelegatorBoot.disable();
            assertTrue(installed.isDisabled());
            assertTrue(BaseMethodInterceptorDelegatorBoot.isDisabled());
            BaseMethodInterceptorDelegatorBoot.enable();
            assertFalse(BaseMethodInterceptorDelegatorBoot.isDisabled());
            // a disabled agent stays off whatever the switch says
            installed.setAgentDisabled(true);
            BaseMethodInterceptorDelegatorBoot.enable();
            // Enable does not clear the agent-disabled flag, so the switch still reads disabled.
            assertTrue(BaseMethodInterceptorDelegatorBoot.isDisabled());
        } finally {
            // Running this in finally means an assertion failure cannot leave the shared delegator
            // switched off.
            installed.setAgentDisabled(false);
        }
        // before a delegator is installed nothing runs
        BaseMethodInterceptorDelegatorBoot.setDelegator((IBaseMethodInterceptorDelegator) null);
        assertTrue(BaseMethodInterceptorDelegatorBoot.isDisabled());
        // Reinstalling leaves a delegator in place for later tests that use the same static
        // switch.
        BaseMethodInterceptorDelegatorBoot.setDelegator(installed);
    }
}
