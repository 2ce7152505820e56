package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.InlineInstruction;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The code of one static template method, turned into instructions to inline: loads of its parameters become the
 * values the instrumenter gives, calls of the template's property accessors become loads and stores of the
 * properties' locals, its other locals get locals of the instrumented method, and a return jumps past the code.
 */
class MethodTemplate implements Cloneable {

    private final MethodNode method;
    private final TemplateMethod.MethodType type;
    private TemplateClass owner;

    MethodTemplate(MethodNode method, TemplateMethod.MethodType type, TemplateClass owner) {
        this.method = method;
        this.type = type;
        this.owner = owner;
    }

    @Override
    public MethodTemplate clone() {
        return new MethodTemplate(method, type, owner);
    }

    void setOwner(TemplateClass owner) {
        this.owner = owner;
    }

    InlineInstruction[] getEntryInstructions(InlineContext context) {
        return inline(context);
    }

    /** The exit code; the opcode of the exit it is inlined at chose the template, the code is the same for all. */
    InlineInstruction[] getExitInstructions(InlineContext context, int opcode) {
        return inline(context);
    }

    private InlineInstruction[] inline(InlineContext context) {
        Map<LabelNode, LabelNode> labels = new HashMap<LabelNode, LabelNode>();
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof LabelNode) {
                labels.put((LabelNode) insn, new LabelNode());
            }
        }
        LabelNode end = new LabelNode();
        Type[] arguments = Type.getArgumentTypes(method.desc);
        Map<Integer, Integer> locals = new HashMap<Integer, Integer>();
        List<InlineInstruction> result = new ArrayList<InlineInstruction>();
        for (AbstractInsnNode insn : method.instructions) {
            int opcode = insn.getOpcode();
            if (insn instanceof LineNumberNode || insn instanceof FrameNode) {
                continue;
            }
            if (insn instanceof VarInsnNode) {
                int var = ((VarInsnNode) insn).var;
                int argument = argumentAt(var, arguments);
                if (argument >= 0 && opcode < Opcodes.ISTORE) {
                    Object value = context.getTemplateValue(argument, parameterName(var), type, arguments[argument]);
                    if (value == null) {
                        throw new IllegalStateException(method.name + ' ' + argument);
                    }
                    result.add(new InlineInstruction(value));
                } else {
                    result.add(new InlineInstruction(new VarInsnNode(opcode, local(locals, var, opcode))));
                }
            } else if (insn instanceof IincInsnNode) {
                IincInsnNode iinc = (IincInsnNode) insn;
                result.add(new InlineInstruction(new IincInsnNode(local(locals, iinc.var, Opcodes.ILOAD), iinc.incr)));
            } else if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                if (opcode != Opcodes.RETURN) {
                    int size = Type.getReturnType(method.desc).getSize();
                    result.add(new InlineInstruction(new InsnNode(size == 2 ? Opcodes.POP2 : Opcodes.POP)));
                }
                result.add(new InlineInstruction(new JumpInsnNode(Opcodes.GOTO, end)));
            } else if (!(insn instanceof MethodInsnNode) || !addPropertyAccess((MethodInsnNode) insn, result)) {
                result.add(new InlineInstruction(insn.clone(labels)));
            }
        }
        result.add(new InlineInstruction(end));
        for (TryCatchBlockNode block : method.tryCatchBlocks) {
            owner.addTryCatchBlock(labels.get(block.start).getLabel(), labels.get(block.end).getLabel(),
                    labels.get(block.handler).getLabel(), block.type);
        }
        for (Map.Entry<Integer, Integer> local : locals.entrySet()) {
            owner.releaseLocal(local.getValue(), InlineInstruction.localType(local.getKey() % 5));
        }
        return result.toArray(new InlineInstruction[result.size()]);
    }

    /** The index of the parameter in the given slot (template methods are static), or -1 for other locals. */
    private static int argumentAt(int slot, Type[] arguments) {
        int next = 0;
        for (int i = 0; i < arguments.length; i++) {
            if (next == slot) {
                return i;
            }
            next += arguments[i].getSize();
        }
        return -1;
    }

    /** The parameter's name from the local variable table, or null when the template has none. */
    private String parameterName(int slot) {
        if (method.localVariables != null) {
            for (LocalVariableNode variable : method.localVariables) {
                if (variable.index == slot) {
                    return variable.name;
                }
            }
        }
        return null;
    }

    /** The local of the instrumented method that stands for a template local of the opcode's kind (I, L, F, D, A). */
    private int local(Map<Integer, Integer> locals, int var, int opcode) {
        int kind = InlineInstruction.localKind(opcode);
        int key = var * 5 + kind;
        Integer local = locals.get(key);
        if (local == null) {
            local = owner.allocateLocal(InlineInstruction.localType(kind));
            locals.put(key, local);
        }
        return local;
    }

    /** Replaces a call of a property getter or setter of the template by a load or store of its local. */
    private boolean addPropertyAccess(MethodInsnNode call, List<InlineInstruction> result) {
        if (call.getOpcode() != Opcodes.INVOKESTATIC || !call.owner.replace('/', '.').equals(owner.getClassName())) {
            return false;
        }
        TemplateProperty property = owner.getProperty(TemplateClass.toPropertyName(call.name));
        Type[] arguments = Type.getArgumentTypes(call.desc);
        Type returned = Type.getReturnType(call.desc);
        boolean getter = arguments.length == 0 && returned.getSort() != Type.VOID;
        boolean setter = arguments.length == 1 && returned.getSort() == Type.VOID;
        if (property == null || !getter && !setter) {
            return false;
        }
        int opcode = property.getType().getOpcode(getter ? Opcodes.ILOAD : Opcodes.ISTORE);
        result.add(new InlineInstruction(new VarInsnNode(opcode, property.getLocal())));
        return true;
    }
}
