package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.io.Serializable;

/**
 * An array class, known by the name of its element type ({@code java.lang.String}, {@code int}, or an array
 * name such as {@code int[]} for arrays of arrays). Arrays extend Object and implement Cloneable and Serializable.
 */
class ArrayClassRequest extends ClassRequest {

    private static final Type[] PRIMITIVES = {Type.BOOLEAN_TYPE, Type.BYTE_TYPE, Type.CHAR_TYPE, Type.SHORT_TYPE,
            Type.INT_TYPE, Type.LONG_TYPE, Type.FLOAT_TYPE, Type.DOUBLE_TYPE};

    ArrayClassRequest(String elementName, ClassLoader loader) {
        super("[" + elementDescriptor(elementName), loader);
    }

    /** addToCache: kept for the callers' form; loadDescriptor caches every descriptor it creates. */
    ArrayClassRequest(String elementName, ClassLoader loader, boolean addToCache) {
        this(elementName, loader);
    }

    private static String elementDescriptor(String elementName) {
        if (elementName.endsWith("[]")) {
            return "[" + elementDescriptor(elementName.substring(0, elementName.length() - 2));
        }
        for (Type primitive : PRIMITIVES) {
            if (primitive.getClassName().equals(elementName)) {
                return primitive.getDescriptor();
            }
        }
        return "L" + elementName.replace('.', '/') + ";";
    }

    ClassDescriptor createDescriptor() {
        return new ClassDescriptor(getClassName(), Type.getInternalName(Object.class),
                new String[] {Type.getInternalName(Cloneable.class), Type.getInternalName(Serializable.class)},
                Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_ABSTRACT, null, loader);
    }
}
