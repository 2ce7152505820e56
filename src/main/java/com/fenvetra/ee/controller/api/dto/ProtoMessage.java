package com.fenvetra.ee.controller.api.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a data object as a protocol message: the proto file and message it maps to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProtoMessage {
    String value() default "";

    String name() default "";

    String description() default "";

    boolean allowUnkown() default false;

    String file() default "";

    String protoFile() default "";
}
