package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline;

import org.objectweb.asm.Label;

/** A try/catch block (or a labelled range) of inlined code, to be declared on the instrumented method. */
public class TryCatchEntry {

    private final Label start;
    private final Label end;
    private final Label handler;
    private final String type;

    public TryCatchEntry(Label start, Label end, Label handler, String type) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.type = type;
    }

    public Label getStart() {
        return start;
    }

    public Label getEnd() {
        return end;
    }

    public Label getHandler() {
        return handler;
    }

    /** The internal name of the caught type, or null for any. */
    public String getType() {
        return type;
    }
}
