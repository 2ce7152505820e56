package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** The listeners of class events. */
public interface ClassEventHandlers {

    Iterable<ClassEventListener> getListeners();
}
