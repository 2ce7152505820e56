package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** Answers questions on the structure of one class; names are compared in their external (dotted) form. */
public interface TypeMatcher {

    boolean nameEquals(String name);

    boolean nameContains(String text);

    boolean matchesClassName(StringMatch match);

    /** The match against the class's internal (slashed) name. */
    boolean matchesClassNameAlt(StringMatch match);

    boolean matchesMethodName(StringMatch match);

    boolean matchesFieldName(StringMatch match);

    /** The match against the descriptor of any declared method. */
    boolean matchesSignature(StringMatch match);

    /** Whether the class implements the interface, directly or through a supertype. */
    boolean matchesInterface(String interfaceName);

    String getDescription();
}
