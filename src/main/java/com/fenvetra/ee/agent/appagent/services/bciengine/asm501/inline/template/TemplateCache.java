package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import com.fenvetra.ee.agent.util.ExpiringCache;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

import java.io.IOException;
import java.io.InputStream;

/**
 * Cache of {@link TemplateClass} objects to get for injection into the byte code.
 */
class TemplateCache extends ExpiringCache<TemplateClass, TemplateClass> {
    private static final int initialSize = 10;
    private static final int maxSize = 20;
    private static final String cacheName = "".intern();
    private static volatile TemplateCache instance;
    /**
     * Gets the instance of caching template classes.
     * @return Template cache.
     */
    static TemplateCache getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private synchronized static TemplateCache createInstance() {
        if (instance == null) {
            instance = new TemplateCache();
        }
        return instance;
    }

    private TemplateCache() {
        super(initialSize, maxSize, cacheName);
    }

    /**
     * Loads a template for inline.
     *
     * @param className The name of the class to load as a template.
     * @return TemplateClass A loaded template.
     */
    TemplateClass loadTemplate(String className) {
        TemplateClass result = null;

        result = get(new TemplateClass(className));
        if (result == null) {
            ClassNode classNode = readTemplate(className);
            result = classNode == null ? null : getOrAdd(new TemplateClass(classNode, null));
        }
        return result;
    }

    /** Parses the template's class file, found by the loader of the templates, or gives null when it cannot. */
    private static ClassNode readTemplate(String className) {
        String resource = className.replace('.', '/') + ".class";
        ClassLoader loader = TemplateCache.class.getClassLoader();
        try (InputStream stream = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource)) {
            if (stream == null) {
                return null;
            }
            ClassNode classNode = new ClassNode();
            new ClassReader(stream).accept(classNode, 0);
            return classNode;
        } catch (IOException e) {
            return null;
        }
    }
}
