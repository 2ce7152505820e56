package com.fenvetra.ee.agent.appagent.services.bciengine;

/** The resource path of a class's file, without its extension. */
class ClassNameResolver {

    private static final ClassNameResolver INSTANCE = new ClassNameResolver();

    static ClassNameResolver getInstance() {
        return INSTANCE;
    }

    String toResourcePath(Class<?> clazz) {
        return clazz.getName().replace('.', '/');
    }
}
