package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

/** A method of a template class whose code is inlined; its {@link MethodType} says where. */
public interface TemplateMethod {

    enum MethodType {
        methodEntry,
        normalMethodExit,
        exceptionMethodExit
    }
}
