package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

import com.fenvetra.ee.util.ObjectHasher;

/**
 * Reads a POJOMatchType from its name, as written in interceptor XML files.
 */
public class PojoMatchTypes {

    public static POJOMatchType fromString(String name) {
        return ObjectHasher.enumValueOf(POJOMatchType.class, name);
    }
}
