/*
 * A TypeMatcher that rejects everything: every name, match and interface test returns false, and
 * getDescription returns a fixed constant. ClassTarget keeps one shared instance as its fallback
 * when it cannot build a real matcher for a class.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

final class NoOpMatcher
implements TypeMatcher {
    private static final String description;

    NoOpMatcher() {
    }

    public boolean nameEquals(String value) {
        return false;
    }

    public boolean nameContains(String value) {
        return false;
    }

    public boolean matchesClassName(StringMatch stringMatch) {
        return false;
    }

    public boolean matchesMethodName(StringMatch stringMatch) {
        return false;
    }

    public boolean matchesClassNameAlt(StringMatch stringMatch) {
        return false;
    }

    public boolean matchesFieldName(StringMatch stringMatch) {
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

    /**
     * Returns a new zero-length array on every call, whatever the input and even for null, so
     * callers can loop over the result without a null check.
     */
    public String[] filterNames(String[] names) {
        return new String[0];
    }

    static {
        description = "";
    }
}
