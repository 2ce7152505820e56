/*
 * Supplies a transaction interceptor whose before and after hooks do nothing and whose name and
 * description are both "test", so engine rules in tests can name a concrete interceptor class
 * without side effects.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;

/** A transaction interceptor for tests: does nothing. */
public class TestTransactionInterceptor extends AbstractTransactionInterceptor {

    public void beforeTransaction(MethodExecutionEnvironment env) {
    }

    public void afterTransaction(MethodExecutionEnvironment env) {
    }

    public String getName() {
        return "test";
    }

    public String getDescription() {
        return "test";
    }
}
