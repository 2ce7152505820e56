package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline;

import org.objectweb.asm.commons.GeneratorAdapter;

/** One step of pushing an extra argument for a template's interceptor call: an int constant or a method call on it. */
public class TemplateArgument {

    private final int value;
    private final int opcode;
    private final String owner;
    private final String name;
    private final String desc;

    private TemplateArgument(int value, int opcode, String owner, String name, String desc) {
        this.value = value;
        this.opcode = opcode;
        this.owner = owner;
        this.name = name;
        this.desc = desc;
    }

    public static TemplateArgument constant(int value) {
        return new TemplateArgument(value, 0, null, null, null);
    }

    public static TemplateArgument invokeMethod(int opcode, String owner, String name, String desc) {
        return new TemplateArgument(0, opcode, owner, name, desc);
    }

    public void emit(GeneratorAdapter adapter) {
        if (owner == null) {
            adapter.push(value);
        } else {
            adapter.visitMethodInsn(opcode, owner, name, desc, false);
        }
    }
}
