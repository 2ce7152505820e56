package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.lang.annotation.Annotation;

/** An annotation of a member, known by the name of its type. */
public class AnnotationDescriptor {

    private final String name;

    public AnnotationDescriptor(Annotation annotation) {
        this(annotation.annotationType().getName());
    }

    public AnnotationDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
