package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.apache.log4j.Logger;

import java.io.InputStream;

/** Opens the resources (class files) that one class loader can see, without loading any class. */
public class ClassResourceLocator {

    private final ClassLoader loader;
    private final Logger logger;

    public ClassResourceLocator(ClassLoader loader, Logger logger) {
        this.loader = loader;
        this.logger = logger;
    }

    /** The resource's stream, or null when the loader has no such resource or fails to open it. */
    public InputStream openStream(String resource) {
        try {
            return loader.getResourceAsStream(resource);
        } catch (RuntimeException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(resource + ' ' + e, e);
            }
            return null;
        }
    }
}
