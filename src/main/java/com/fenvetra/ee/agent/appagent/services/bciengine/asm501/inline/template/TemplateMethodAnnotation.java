package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a static method of a template class as the code to inline at the given places. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TemplateMethodAnnotation {

    TemplateMethod.MethodType[] types();
}
