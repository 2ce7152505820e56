package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline;

import com.fenvetra.ee.agent.appagent.services.bciengine.ContextHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template.InlineContext;

/** A run of inlined template code, written into the method of its context at the current position. */
public class InlineCodeBlock {

    private final InlineInstruction[] instructions;
    private final ContextHelper helper;
    private final InlineContext context;

    public InlineCodeBlock(InlineInstruction[] instructions, ContextHelper helper, InlineContext context) {
        this.instructions = instructions;
        this.helper = helper;
        this.context = context;
    }

    public void emit() {
        for (InlineInstruction instruction : instructions) {
            instruction.emit(context.getMethodAdapter(), helper);
        }
    }
}
