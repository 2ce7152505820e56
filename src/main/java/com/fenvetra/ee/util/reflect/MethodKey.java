package com.fenvetra.ee.util.reflect;

import java.util.List;

/** Cache key of a method: its name and the names of its parameter types. */
public class MethodKey {

    private final String name;

    private final List<String> paramTypeNames;

    public MethodKey(String name, List<String> paramTypeNames) {
        this.name = name;
        this.paramTypeNames = paramTypeNames;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MethodKey)) {
            return false;
        }
        MethodKey other = (MethodKey) o;
        return name.equals(other.name) && paramTypeNames.equals(other.paramTypeNames);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + paramTypeNames.hashCode();
    }
}
