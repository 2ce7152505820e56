package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

/**
 * A class known by its name and the loader asked for it: described from its class file when one can be read,
 * else from the class if it is already loaded; it is never loaded for this.
 */
class NamedClassRequest extends ClassRequest {

    private final ClassInfoCache cache;

    NamedClassRequest(ClassInfoCache cache, String className, ClassLoader loader) {
        super(className, loader);
        this.cache = cache;
    }

    /** addToCache: kept for the callers' form; loadDescriptor caches every descriptor it creates. */
    NamedClassRequest(ClassInfoCache cache, String className, ClassLoader loader, boolean addToCache) {
        this(cache, className, loader);
    }

    ClassDescriptor createDescriptor() {
        ClassFileData data = cache.readClassFile(getClassName() + ".class", loader);
        ClassDescriptor descriptor = data == null ? null : data.createDescriptor();
        if (descriptor == null) {
            Class<?> loaded = ClassInfoCache.loadClassFrom(cache, getClassName().replace('/', '.'), loader);
            if (loaded != null) {
                descriptor = new LoadedClassRequest(loaded).createDescriptor();
            }
        }
        return descriptor;
    }
}
