package com.fenvetra.ee.agent.appagent.services.bciengine;

/** A loaded class waiting to be retransformed. */
class RetransformRequest {

    private final Class<?> target;

    RetransformRequest(Class<?> target, ClassListener listener) {
        this.target = target;
    }

    Class<?> getTarget() {
        return target;
    }
}
