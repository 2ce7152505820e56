package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

/** A field or method of a class as its class file names it: a method's descriptor starts with '('. */
public class ClassMember {

    private final String name;
    private final String descriptor;

    public ClassMember(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public boolean isMethod() {
        return descriptor.startsWith("(");
    }
}
