package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.Type;

/** A value that instrumentation keeps for the length of one call, in a local of the instrumented method. */
public class FieldInfo {

    private final Type type;
    private final String name;
    private final int local;

    public FieldInfo(Type type, String name, int local) {
        this.type = type;
        this.name = name;
        this.local = local;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getLocal() {
        return local;
    }
}
