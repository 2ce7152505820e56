/*
 * Answers the TypeMatcher structure questions for a class that is already loaded, reading its
 * name, declared methods and declared fields through reflection. Each check looks only at the
 * class itself, except matchesInterface, which leaves the supertype walk to ReflectionUtil.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.TypeDescriptors;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Answers the structure questions on a loaded class through reflection. */
public class ClassTypeMatcher implements TypeMatcher {

    private final Class<?> type;

    public ClassTypeMatcher(Class<?> type) {
        this.type = type;
    }

    public boolean nameEquals(String name) {
        return type.getName().equals(name);
    }

    public boolean nameContains(String text) {
        return type.getName().contains(text);
    }

    public boolean matchesClassName(StringMatch match) {
        return match.matchString(type.getName());
    }

    public boolean matchesClassNameAlt(StringMatch match) {
        // The internal form swaps dots for slashes, so java.util.Map$Entry becomes
        // java/util/Map$Entry; the $ of a nested class stays as it is.
        return match.matchString(type.getName().replace('.', '/'));
    }

    public boolean matchesMethodName(StringMatch match) {
        // getDeclaredMethods covers every access level but no inherited methods and no
        // constructors, so a name found only on a superclass does not match. The loop stops at the
        // first hit, and a class with no methods gives false.
        for (Method method : type.getDeclaredMethods()) {
            if (match.matchString(method.getName())) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesFieldName(StringMatch match) {
        for (Field field : type.getDeclaredFields()) {
            if (match.matchString(field.getName())) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesSignature(StringMatch match) {
        // Each declared method's descriptor is taken from the shared TypeDescriptors instance and
        // matched in turn.
        for (Method method : type.getDeclaredMethods()) {
            if (match.matchString(TypeDescriptors.getInstance().getDescriptor(method))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the class, its superclasses or their interfaces implement or extend the interface, at any depth. */
    public boolean matchesInterface(String interfaceName) {
        return ReflectionUtil.hasAnyInterfaceNamed(type, interfaceName);
    }

    public String getDescription() {
        return type.getName();
    }
}
