/*
 * Gives JVM method and constructor descriptors through ASM's Type, and class names through
 * reflection, from one shared instance.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/** JVM descriptors of reflected members, as the class file writes them. */
public class TypeDescriptors {

    private static final TypeDescriptors INSTANCE = new TypeDescriptors();

    public static TypeDescriptors getInstance() {
        return INSTANCE;
    }

    public String getDescriptor(Method method) {
        return Type.getMethodDescriptor(method);
    }

    public String getDescriptor(Constructor<?> constructor) {
        return Type.getConstructorDescriptor(constructor);
    }

    public String getClassName(Class<?> type) {
        return type.getName();
    }
}
