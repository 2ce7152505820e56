package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-ins for tests: an engine, or an object of any interface, that answers the calls it is given answers for,
 * and no, zero or null to the rest; and the class file bytes of a loaded class.
 */
public final class TestEngine {

    public static BciEngine answering(Map<String, InvocationHandler> answers) {
        return answering(BciEngine.class, answers);
    }

    public static <T> T answering(Class<T> type, Map<String, InvocationHandler> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    InvocationHandler answer = answers.get(method.getName());
                    if (answer != null) {
                        return answer.invoke(proxy, method, args);
                    }
                    Class<?> returned = method.getReturnType();
                    return returned == boolean.class ? Boolean.FALSE : returned == int.class ? Integer.valueOf(0) : null;
                }));
    }

    /** An engine whose transformer is a ClassTransformer built on the holder and on the engine itself. */
    public static BciEngine withTransformer(EngineServiceHolder holder, Map<String, InvocationHandler> answers) {
        ClassTransformer[] transformer = new ClassTransformer[1];
        Map<String, InvocationHandler> all = new HashMap<String, InvocationHandler>(answers);
        all.put("getTransformer", (proxy, method, args) -> transformer[0]);
        BciEngine engine = answering(all);
        transformer[0] = new ClassTransformer(holder, engine);
        return engine;
    }

    public static byte[] bytesOf(Class<?> type) throws IOException {
        try (InputStream in = type.getClassLoader().getResourceAsStream(type.getName().replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }
}
