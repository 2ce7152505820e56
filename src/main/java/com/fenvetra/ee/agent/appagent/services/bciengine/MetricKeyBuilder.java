package com.fenvetra.ee.agent.appagent.services.bciengine;

/** The metric name of an engine counter. */
class MetricKeyBuilder {

    private final BCIEngineCounterKey.Type type;

    MetricKeyBuilder(BCIEngineCounterKey.Type type) {
        this.type = type;
    }

    String build() {
        return BCIEngineCounterKey.class.getSimpleName() + '|' + type.name();
    }
}
