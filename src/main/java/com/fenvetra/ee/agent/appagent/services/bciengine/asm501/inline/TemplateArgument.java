package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline;

/**
 * One step of pushing an extra argument for a template's interceptor call: an int constant or a method call on it.
 * The inlining base never asks for these arguments, so a step keeps nothing of what it was given.
 */
public class TemplateArgument {

    private TemplateArgument() {
    }

    public static TemplateArgument constant(int value) {
        return new TemplateArgument();
    }

    public static TemplateArgument invokeMethod(int opcode, String owner, String name, String desc) {
        return new TemplateArgument();
    }
}
