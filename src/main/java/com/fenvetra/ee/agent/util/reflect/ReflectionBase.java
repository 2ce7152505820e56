package com.fenvetra.ee.agent.util.reflect;

/** Shared constants of the reflection toolkit; superclass of {@link ReflectionUtil}. */
public abstract class ReflectionBase {

    public static final Class[] NO_PARAM_TYPES = new Class[0];

    public static final Object[] NO_PARAM_VALUES = new Object[0];

    /** Parameter types of an indexed getter such as {@code get(int)}. */
    public static final Class[] INDEX_PARAM_TYPES = { int.class };

    /** Which annotations of a class an annotation lookup reads. */
    public enum AnnotationType {
        ALL_ANNOTATIONS, DECLARED_ANNOTATIONS
    }
}
