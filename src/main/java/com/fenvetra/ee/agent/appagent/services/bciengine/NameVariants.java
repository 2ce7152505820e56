package com.fenvetra.ee.agent.appagent.services.bciengine;

/** The two forms of a type name: external ({@code a.b.C}) and internal ({@code a/b/C}). */
public class NameVariants {

    public static String toExternalName(String name) {
        return name.replace('/', '.');
    }

    public static String toInternalName(String name) {
        return name.replace('.', '/');
    }
}
