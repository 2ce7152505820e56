package com.fenvetra.ee.agent.appagent.services.bciengine;

/** Runs the engine's self-test once all services have started: its own points, then its own classes through the transformer. */
class ServiceStarter {

    private final InterceptorRegistrar registrar;

    ServiceStarter(BciEngineService engine) {
        registrar = new InterceptorRegistrar(engine);
    }

    void prepare() {
        registrar.registerInterceptors();
    }

    void launch() {
        registrar.applyTransformers();
    }
}
