/*
 * Holds a method name, a return type and an ordered list of parameter type strings. Constructors
 * that take no return type fill it from DEFAULT_VALUE. Constructors that take a list keep the
 * caller's list itself and replace the ArrayList created first. Constructors that take an array
 * copy each element through addParameterType into a fresh list.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.ArrayList;
import java.util.List;

public class MethodSpec {
    private String name;
    private String returnType;
    private List<String> parameterTypes;
    /**
     * The field is not final; the static initializer sets it once, and the constructors without a
     * return type read it.
     */
    private static String DEFAULT_VALUE;
    
    public MethodSpec(final String name, final String returnType) {
        this.parameterTypes = new ArrayList<String>();
        this.name = name;
        this.returnType = returnType;
    }
    
    public MethodSpec(final String name, final String returnType, final List<String> parameterTypes) {
        this.parameterTypes = new ArrayList<String>();
        this.name = name;
        this.returnType = returnType;
        // From here on the spec and the caller share one list, so addParameterType appends to the
        // caller's list. A null argument leaves parameterTypes null, and addParameterType would
        // then throw NullPointerException.
        this.parameterTypes = parameterTypes;
    }
    
    public MethodSpec(final String name, final String returnType, final String[] parameterTypes) {
        this.parameterTypes = new ArrayList<String>();
        this.name = name;
        this.returnType = returnType;
        // A null array throws NullPointerException here, and an empty array leaves an empty list.
        for (final String parameterType : parameterTypes) {
            this.addParameterType(parameterType);
        }
    }
    
    public MethodSpec(final String name, final List<String> parameterTypes) {
        this.parameterTypes = new ArrayList<String>();
        this.name = name;
        this.returnType = MethodSpec.DEFAULT_VALUE;
        this.parameterTypes = parameterTypes;
    }
    
    public MethodSpec(final String name, final String[] parameterTypes) {
        this.parameterTypes = new ArrayList<String>();
        this.name = name;
        this.returnType = MethodSpec.DEFAULT_VALUE;
        for (final String parameterType : parameterTypes) {
            this.addParameterType(parameterType);
        }
    }
    
    public void addParameterType(final String parameterType) {
        this.parameterTypes.add(parameterType);
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getReturnType() {
        return this.returnType;
    }
    
    public List<String> getParameterTypes() {
        // Returns the internal list rather than a copy, so any changes the caller makes are seen
        // by this spec.
        return this.parameterTypes;
    }
    
    static {
        // DEFAULT_VALUE comes from XOR-ing each char with a key that cycles every five positions,
        // then interning the result.
        final char[] charArray = "".toCharArray();
        int n;
        for (int length = charArray.length, i = 0; length > i; charArray[i] = (char)(charArray[i] ^ n), ++i) {
            n = switch (i % 5) {
                case 0 -> 42;
                case 1 -> 2;
                case 2 -> 44;
                case 3 -> 60;
                default -> 106;
            };
        }
        MethodSpec.DEFAULT_VALUE = new String(charArray).intern();
    }
}
