package com.fenvetra.ee.agent.util.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * Walks a path of member names from an instance: each name but the last is a field or no-argument
 * method whose value is the next step's target; the last names the member to resolve.
 * After {@link #resolve()}, {@link #member} is null if a step could not be followed.
 */
class MemberResolver {

    private final Object instance;

    private final Class cls;

    private final String[] path;

    Member member;

    Object target;

    MemberResolver(Object instance, Class cls, String[] path) {
        this.instance = instance;
        this.cls = cls;
        this.path = path;
    }

    void resolve() {
        Object current = instance;
        Class type = cls;
        try {
            for (int i = 0; i < path.length; i++) {
                Member found = find(type, path[i]);
                if (found == null) {
                    return;
                }
                if (i == path.length - 1) {
                    member = found;
                    target = current;
                    return;
                }
                current = found instanceof Field ? ((Field) found).get(current) : ((Method) found).invoke(current);
                if (current == null) {
                    return;
                }
                type = current.getClass();
            }
        } catch (Exception e) {
            // a step that cannot be read leaves the member unresolved
        }
    }

    private static Member find(Class type, String name) {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                try {
                    Method method = c.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException e2) {
                    // look in the superclass
                }
            }
        }
        return null;
    }
}
