package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import org.objectweb.asm.Type;

/**
 * A value a template keeps across its entry and exit code, read and written through the template's static
 * accessors; inlined, the accessor calls become loads and stores of the local the property is given.
 */
class TemplateProperty implements Cloneable {

    private final String name;
    private final Type type;
    private int index;
    private int local = -1;

    TemplateProperty(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    String getName() {
        return name;
    }

    Type getType() {
        return type;
    }

    /** The property's position among the fields built for one instrumented method. */
    int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    int getLocal() {
        return local;
    }

    void setLocal(int local) {
        this.local = local;
    }

    @Override
    public TemplateProperty clone() {
        TemplateProperty copy = new TemplateProperty(name, type);
        copy.index = index;
        copy.local = local;
        return copy;
    }
}
