package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Second level of a rule set: a decision on the structure of the class (names, methods, fields, interfaces). */
public abstract class ClassStructureRule extends BaseRule {

    public abstract boolean matches(ClassContext classContext, ClassTarget target);

    /** The same decision taken on the class's alternate name form or member view. */
    public abstract boolean matchesAlt(ClassContext classContext, ClassTarget target);

    public boolean evaluate(ClassContext classContext, ClassTarget target) {
        boolean matched = matches(classContext, target);
        reportResult(matched, this, classContext.getReporter());
        return matched;
    }
}
