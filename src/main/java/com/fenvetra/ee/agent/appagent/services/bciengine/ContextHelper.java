package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

/** Writes the constants that inlined code needs into the method being instrumented. */
public class ContextHelper {

    /** Pushes a value given for a template parameter: a number, boolean or string. */
    public void push(GeneratorAdapter adapter, Object value) {
        if (value instanceof Long) {
            adapter.push(((Long) value).longValue());
        } else if (value instanceof Float) {
            adapter.push(((Float) value).floatValue());
        } else if (value instanceof Double) {
            adapter.push(((Double) value).doubleValue());
        } else if (value instanceof Number) {
            adapter.push(((Number) value).intValue());
        } else if (value instanceof Boolean) {
            adapter.push(((Boolean) value).booleanValue());
        } else if (value instanceof String) {
            adapter.push((String) value);
        } else {
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    /** Pushes the default value of a type: zero, false or null. */
    public void pushDefault(GeneratorAdapter adapter, Type type) {
        switch (type.getSort()) {
            case Type.LONG:
                adapter.push(0L);
                break;
            case Type.FLOAT:
                adapter.push(0f);
                break;
            case Type.DOUBLE:
                adapter.push(0d);
                break;
            case Type.ARRAY:
            case Type.OBJECT:
                adapter.visitInsn(Opcodes.ACONST_NULL);
                break;
            default:
                adapter.push(0);
        }
    }
}
