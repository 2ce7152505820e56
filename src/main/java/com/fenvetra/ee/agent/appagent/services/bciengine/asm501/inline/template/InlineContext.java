package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

/** The method that template code is being inlined into, and the instrumenter that supplies the template's values. */
public class InlineContext {

    private final GeneratorAdapter methodAdapter;
    private final InlineTemplateBase instrumenter;

    public InlineContext(GeneratorAdapter methodAdapter, InlineTemplateBase instrumenter) {
        this.methodAdapter = methodAdapter;
        this.instrumenter = instrumenter;
    }

    /** The adapter writing the method; it allocates the locals of inlined code apart from the method's own. */
    public GeneratorAdapter getMethodAdapter() {
        return methodAdapter;
    }

    Object getTemplateValue(int index, String name, TemplateMethod.MethodType methodType, Type type) {
        return instrumenter.getTemplateValue(index, name, methodType, type);
    }
}
