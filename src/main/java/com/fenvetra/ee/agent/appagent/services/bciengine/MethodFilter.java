package com.fenvetra.ee.agent.appagent.services.bciengine;

/** Chooses the methods, and the instructions in them (by offset, not counting labels, lines and frames), to verify. */
public interface MethodFilter {

    boolean isMethodSelected(String name, String desc);

    boolean isInstructionSelected(String name, String desc, int offset);
}
