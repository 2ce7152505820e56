package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

/** An engine for rule tests: answers the calls it is given answers for, and no, zero or null to the rest. */
public final class TestEngine {

    public static AgentConfig answering(Map<String, InvocationHandler> answers) {
        return (AgentConfig) Proxy.newProxyInstance(AgentConfig.class.getClassLoader(), new Class<?>[] {AgentConfig.class},
                (proxy, method, args) -> {
                    InvocationHandler answer = answers.get(method.getName());
                    if (answer != null) {
                        return answer.invoke(proxy, method, args);
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                });
    }
}
