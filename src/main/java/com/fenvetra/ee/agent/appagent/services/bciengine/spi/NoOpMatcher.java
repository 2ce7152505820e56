package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

final class NoOpMatcher
implements TypeMatcher {
    private static final String description;

    NoOpMatcher() {
    }

    public boolean matchesClass(String value) {
        return false;
    }

    public boolean matchesMethod(String value) {
        return false;
    }

    public boolean matchesClassMatch(StringMatch stringMatch) {
        return false;
    }

    public boolean matchesMethodMatch(StringMatch stringMatch) {
        return false;
    }

    public boolean matchesNameMatch(StringMatch stringMatch) {
        return false;
    }

    public boolean matchesDescMatch(StringMatch stringMatch) {
        return false;
    }

    public boolean matchesAnnotation(String value) {
        return false;
    }

    public boolean matchesSignature(StringMatch stringMatch) {
        return false;
    }

    public String getDescription() {
        return description;
    }

    public boolean matchesInterface(String value) {
        return false;
    }

    public String[] filterNames(String[] names) {
        return new String[0];
    }

    static {
        description = "";
    }
}
