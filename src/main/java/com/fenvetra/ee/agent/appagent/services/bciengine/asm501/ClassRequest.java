package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

/**
 * A request to {@link ClassInfoCache} for the descriptor of one class, in one of the forms the class is known by
 * (name, loaded class, bytes, class node, parts); the name is kept in internal form, the key of the caches.
 */
abstract class ClassRequest {

    final ClassLoader loader;
    private final String className;

    ClassRequest(String className, ClassLoader loader) {
        this.className = className.replace('.', '/');
        this.loader = loader;
    }

    String getClassName() {
        return className;
    }

    /** The descriptor of the class, or null when it cannot be found. */
    abstract ClassDescriptor createDescriptor();
}
