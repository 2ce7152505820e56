package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/** A type the class browser offers to browse by, and how classes relate to it. */
class ClassMatcherRule {

    private final String typeName;
    private final POJOMatchType matchType;

    ClassMatcherRule(String typeName, POJOMatchType matchType) {
        this.typeName = typeName;
        this.matchType = matchType;
    }

    public String toString() {
        return matchType + " " + typeName;
    }
}
