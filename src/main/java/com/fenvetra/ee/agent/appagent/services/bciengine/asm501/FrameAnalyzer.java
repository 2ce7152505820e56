/*
 * Plugs into ASM's data-flow analysis so that StackMapVerifier, which also serves as the
 * interpreter, learns each instruction before its frame effect is computed. The analyzer creates
 * every frame through the two newFrame overrides. Each MarkingFrame then reports its instruction
 * to the verifier in execute before applying the usual effect.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.Interpreter;

/** An analyzer that tells its {@link StackMapVerifier} which instruction it is about to interpret. */
class FrameAnalyzer extends Analyzer<BasicValue> {

    private final StackMapVerifier verifier;

    FrameAnalyzer(StackMapVerifier verifier) {
        super(verifier);
        this.verifier = verifier;
    }

    @Override
    protected Frame<BasicValue> newFrame(int numLocals, int numStack) {
        return new MarkingFrame(numLocals, numStack);
    }

    @Override
    protected Frame<BasicValue> newFrame(Frame<? extends BasicValue> frame) {
        return new MarkingFrame(frame);
    }

    /**
     * An inner class, so every frame reaches the enclosing analyzer's verifier.
     */
    private class MarkingFrame extends Frame<BasicValue> {

        MarkingFrame(int numLocals, int numStack) {
            super(numLocals, numStack);
        }

        MarkingFrame(Frame<? extends BasicValue> frame) {
            super(frame);
        }

        @Override
        public void execute(AbstractInsnNode insn, Interpreter<BasicValue> interpreter) throws AnalyzerException {
            // Marking first means the verifier already knows the current instruction when
            // super.execute calls back into the interpreter.
            verifier.markInstruction(insn);
            super.execute(insn, interpreter);
        }
    }
}
