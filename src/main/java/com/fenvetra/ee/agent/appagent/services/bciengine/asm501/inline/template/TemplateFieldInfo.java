package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.FieldInfo;
import org.objectweb.asm.Type;

/** A property of a template as a field of the instrumented method: a new local of the method, of the property's type. */
class TemplateFieldInfo extends FieldInfo {

    TemplateFieldInfo(TemplateClass template, Type type, InlineContext context, String name) {
        super(type, name, context.getMethodAdapter().newLocal(type));
    }
}
