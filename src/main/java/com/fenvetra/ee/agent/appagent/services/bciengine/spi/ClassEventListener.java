package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Told of classes that load and of classes the engine transforms. */
public interface ClassEventListener {

    void onClassEvent(ClassContext classContext, ClassEventHandlers handlers);

    void onClassTransform(ClassContext classContext, ClassTarget target, MethodContext methodContext, ClassEventHandlers handlers);
}
