package com.fenvetra.ee.agent.util.reflect;

import java.lang.reflect.Constructor;
import java.util.EnumSet;
import java.util.Optional;

/** Small reflective facts about classes and objects. */
public class ReflectUtil {

    private static final String REFLECT_PACKAGE = "jdk.internal.reflect.";

    /** Whether the class was loaded by the bootstrap class loader. */
    public static boolean isBootLoaded(Class cls) {
        return cls.getClassLoader() == null;
    }

    /**
     * Whether the object is being constructed through reflection (Constructor.newInstance): called
     * from a constructor, it looks at the frame that called the outermost constructor of the object.
     */
    public static boolean isCreatedReflectively(Object object) {
        Class<?> cls = object.getClass();
        Optional<StackWalker.StackFrame> caller = StackWalker.getInstance(EnumSet.of(
                StackWalker.Option.RETAIN_CLASS_REFERENCE, StackWalker.Option.SHOW_REFLECT_FRAMES)).walk(frames -> frames
                .dropWhile(f -> !isConstructorOf(f, cls))
                .dropWhile(f -> isConstructorOf(f, cls))
                .findFirst());
        return caller.isPresent() && (caller.get().getDeclaringClass() == Constructor.class
                || caller.get().getClassName().startsWith(REFLECT_PACKAGE));
    }

    private static boolean isConstructorOf(StackWalker.StackFrame frame, Class<?> cls) {
        return frame.getMethodName().equals("<init>") && frame.getDeclaringClass().isAssignableFrom(cls);
    }
}
