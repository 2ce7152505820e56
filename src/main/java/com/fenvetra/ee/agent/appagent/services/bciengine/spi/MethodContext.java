package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Arrays;

/** Third level context: one method of the class, with its annotations and parameters. */
public class MethodContext {

    /** A parameter of the method; its name is known when the class was compiled with parameter names. */
    public static final class Parameter {
        private final String name;

        public Parameter(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final String className;
    private final MemberDescriptor member;
    private final String[] parameterTypes;
    private final Parameter[] parameters;

    public MethodContext(String className, MemberDescriptor member, String[] parameterTypes, Parameter[] parameters) {
        this.className = className;
        this.member = member;
        this.parameterTypes = parameterTypes;
        this.parameters = parameters;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return member.getName();
    }

    public AnnotationDescriptor[] getAnnotations() {
        return member.getAnnotations();
    }

    /** The parameter types in external form ({@code java.lang.String}, {@code int[]}). */
    public String[] getParameterTypes() {
        return parameterTypes;
    }

    public Iterable<String> getTypeNames() {
        return Arrays.asList(parameterTypes);
    }

    /** The parameters, or null when their names are unknown. */
    public Parameter[] getParameters() {
        return parameters;
    }
}
