package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline;

import com.fenvetra.ee.agent.appagent.services.bciengine.ContextHelper;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * One instruction of inlined template code: an ASM instruction whose locals are locals the instrumenter allocated,
 * or a value given for a template parameter, pushed as a constant.
 */
public class InlineInstruction {

    private static final Type[] LOCAL_TYPES = {Type.INT_TYPE, Type.LONG_TYPE, Type.FLOAT_TYPE, Type.DOUBLE_TYPE,
            Type.getType(Object.class)};

    private final AbstractInsnNode insn;
    private final Object value;

    public InlineInstruction(AbstractInsnNode insn) {
        this.insn = insn;
        this.value = null;
    }

    public InlineInstruction(Object value) {
        this.insn = null;
        this.value = value;
    }

    /** Writes the instruction; allocated locals go through the adapter's local API, apart from the method's own. */
    public void emit(GeneratorAdapter adapter, ContextHelper helper) {
        if (insn == null) {
            helper.push(adapter, value);
        } else if (insn instanceof VarInsnNode) {
            VarInsnNode var = (VarInsnNode) insn;
            if (var.getOpcode() >= Opcodes.ISTORE) {
                adapter.storeLocal(var.var, localType(localKind(var.getOpcode())));
            } else {
                adapter.loadLocal(var.var, localType(localKind(var.getOpcode())));
            }
        } else if (insn instanceof IincInsnNode) {
            adapter.iinc(((IincInsnNode) insn).var, ((IincInsnNode) insn).incr);
        } else {
            insn.accept(adapter);
        }
    }

    /** The kind of local a load or store opcode uses: 0 to 4 for I, L, F, D, A. */
    public static int localKind(int opcode) {
        return opcode >= Opcodes.ISTORE ? opcode - Opcodes.ISTORE : opcode - Opcodes.ILOAD;
    }

    /** The type of a local of the kind {@link #localKind} gives. */
    public static Type localType(int kind) {
        return LOCAL_TYPES[kind];
    }
}
