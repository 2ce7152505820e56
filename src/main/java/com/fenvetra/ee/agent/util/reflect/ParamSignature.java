package com.fenvetra.ee.agent.util.reflect;

import java.util.Arrays;

/** A list of parameter types, compared by contents; it keeps its own copy of the types. */
class ParamSignature {

    final Class<?>[] types;

    ParamSignature(Class<?>[] types) {
        this.types = ReflectionUtil.copyClassArray(types);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParamSignature && Arrays.equals(types, ((ParamSignature) o).types);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(types);
    }
}
