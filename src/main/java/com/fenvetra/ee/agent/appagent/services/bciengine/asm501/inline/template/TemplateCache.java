package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import com.fenvetra.ee.agent.util.ExpiringCache;

/**
 * Cache of {@link TemplateClass} objects to get for injection into the byte code.
 */
class TemplateCache extends ExpiringCache<TemplateClass, TemplateClass> {
    private static final int initialSize = 10;
    private static final int maxSize = 20;
    private static final String cacheName = "".intern();
    private static TemplateCache instance;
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

        result = new TemplateClass(className);
        result = getOrAdd(result);
        return result;
    }
}
