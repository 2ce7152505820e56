package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

/**
 * How a POJO rule selects classes: by interface, name, method parameter, return type, name part, superclass or
 * class annotation.
 */
public enum POJOMatchType {
    IMPLEMENTS_INTERFACE,
    CLASS_NAME,
    HAS_METHOD_PARAMETER,
    RETURNS,
    MATCHES_CLASS,
    INHERITS_FROM_CLASS,
    HAS_CLASS_ANNOTATION
}
