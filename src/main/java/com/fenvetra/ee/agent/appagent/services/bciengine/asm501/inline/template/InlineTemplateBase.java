package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import com.fenvetra.ee.agent.appagent.services.bciengine.ContextHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.FieldInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.InlineMethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.InlineCodeBlock;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.TemplateArgument;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.TryCatchEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.util.AgentLogger;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

import java.util.List;

/**
 * An instrumenter that inlines the code of a template class into the methods it visits: the template's entry code
 * at the start of a method, its exit code before each return, and its exception exit code in a handler around the
 * whole body that rethrows. Subclasses choose the methods and give the values of the template's parameters.
 */
public abstract class InlineTemplateBase {

    private static final ContextHelper helper = new ContextHelper();

    private final String templateClassName;
    private String methodName;
    private String methodDesc;
    private int access;
    private AgentLogger logger;

    /** The engine context is part of the signature subclasses call; the base does not keep it. */
    protected InlineTemplateBase(String templateClassName, BciEngine engineContext) {
        this.templateClassName = templateClassName;
    }

    /** Told of each method of the class being instrumented, before its code is read. */
    public void onMethodVisit(String className, String methodName, String methodDesc, int access,
            InlineMethodInfo methodInfo, ClassContext classContext, AgentLogger logger) {
        this.methodName = methodName;
        this.methodDesc = methodDesc;
        this.access = access;
        this.logger = logger;
    }

    /** The value of the template method's parameter at the index (its name, when the template has it). */
    public abstract Object getTemplateValue(int index, String name, TemplateMethod.MethodType methodType, Type type);

    /** Adds the extra arguments that a call of the template as an interceptor passes. */
    protected abstract void addTemplateArgs(List<TemplateArgument> arguments);

    /** A visitor for the code of the method last visited that writes it with the template inlined. */
    public MethodVisitor inline(MethodVisitor mv) {
        TemplateClass loaded = TemplateCache.getInstance().loadTemplate(templateClassName);
        if (loaded == null) {
            logger.warn(templateClassName);
            return mv;
        }
        final TemplateClass template = loaded.clone();
        return new AdviceAdapter(Opcodes.ASM9, mv, access, methodName, methodDesc) {
            private final InlineContext context = new InlineContext(this, InlineTemplateBase.this);
            private final Label start = new Label();
            private final Label handler = new Label();

            @Override
            protected void onMethodEnter() {
                FieldInfo[] fields = template.buildFields(context);
                int[] locals = new int[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    locals[i] = fields[i].getLocal();
                    helper.pushDefault(this, fields[i].getType());
                    storeLocal(locals[i], fields[i].getType());
                }
                template.remapLocals(locals);
                emit(template.inlineMethodEntry(context));
                visitLabel(start);
            }

            @Override
            protected void onMethodExit(int opcode) {
                if (opcode != ATHROW) {
                    emit(template.inlineMethodExit(context, opcode));
                }
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                Label end = new Label();
                visitLabel(end);
                visitLabel(handler);
                emit(template.inlineMethodExit(context, ATHROW));
                visitInsn(ATHROW);
                TryCatchEntry[] blocks = template.getTryCatchBlocks(context);
                for (int i = 0; blocks != null && i < blocks.length; i++) {
                    visitTryCatchBlock(blocks[i].getStart(), blocks[i].getEnd(), blocks[i].getHandler(), blocks[i].getType());
                }
                visitTryCatchBlock(start, end, handler, null);
                super.visitMaxs(maxStack, maxLocals);
            }

            private void emit(InlineCodeBlock block) {
                if (block != null) {
                    block.emit();
                }
            }
        };
    }
}
