/*
 * Builds a TypeMatcher over a BciClassInfo so rules can test a class's name, members and
 * interfaces from its metadata alone. Each query reads the info afresh. Names are compared in dot
 * form, except in matchesClassNameAlt, which uses the stored form. Member queries succeed when any
 * one name or descriptor matches. Interface queries walk the superclass chain and recurse through
 * superinterfaces.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TypeMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Collection;

/** Answers the structure questions on a class from its metadata, for classes that are not loaded yet. */
public class TypeMatcherFactory {

    public static TypeMatcher create(final BciClassInfo info) {
        return new TypeMatcher() {
            private String name() {
                // Converts slashes to dots, e.g. java/util/HashMap becomes java.util.HashMap, so
                // callers pass dot-form names.
                return info.getName().replace('/', '.');
            }

            public boolean nameEquals(String name) {
                return name().equals(name);
            }

            public boolean nameContains(String text) {
                return name().contains(text);
            }

            public boolean matchesClassName(StringMatch match) {
                return match.matchString(name());
            }

            public boolean matchesClassNameAlt(StringMatch match) {
                return match.matchString(info.getName());
            }

            public boolean matchesMethodName(StringMatch match) {
                return anyMatches(info.getMethodNames(), match);
            }

            public boolean matchesFieldName(StringMatch match) {
                return anyMatches(info.getFieldNames(), match);
            }

            public boolean matchesSignature(StringMatch match) {
                return anyMatches(info.getMethodDescriptors(), match);
            }

            public boolean matchesInterface(String interfaceName) {
                // The argument comes in dot form and is turned into the slash form that interface
                // names carry.
                return implementsInterface(info, interfaceName.replace('.', '/'));
            }

            public String getDescription() {
                return info.describe();
            }
        };
    }

    /**
     * Stops at the first match; an empty collection gives false.
     */
    private static boolean anyMatches(Collection<String> values, StringMatch match) {
        for (String value : values) {
            if (match.matchString(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Visits each class from info up through its superclasses, and for each one checks its listed
     * interfaces and, recursively, their superinterfaces. A ClassDescriptor leaves out interfaces
     * that could not be found, so such interfaces never match.
     */
    private static boolean implementsInterface(BciClassInfo info, String internalName) {
        for (BciClassInfo c = info; c != null; c = c.getSuperClass()) {
            for (BciClassInfo implemented : c.getInterfaces()) {
                if (implemented.getName().equals(internalName) || implementsInterface(implemented, internalName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
