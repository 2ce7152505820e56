/*
 * Matches a method when one of its annotations has exactly the type name the rule was built with.
 * Two rules with the same name are equal and hash alike, so duplicates collapse in sets.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;

public class AnnotationNameMatch
extends MatchRule
{
    private String name;
    private static final String strings = "";

    public AnnotationNameMatch(String name) {
        // A null name is refused here, so matches, equals and hashCode can use the name without
        // checking it.
        if (name == null) {
            throw new IllegalArgumentException(strings);
        }
        this.name = name;
    }

    @Override
    public boolean matches(ClassContext classContext, ClassTarget classTarget, MethodContext methodContext) {
        boolean stop = AgentFlags.flowStop;
        // A method with no annotation array never matches.
        if (methodContext.getAnnotations() != null) {
            int n = 0;
            do {
                if (n >= methodContext.getAnnotations().length) break;
                if (this.name.equals(methodContext.getAnnotations()[n].getName())) {
                    return true;
                }
                ++n;
                if (!stop) continue;
                break;
            } while (true);
        }
        return false;
    }

    public boolean equals(Object object) {
        if (object == null) return false;
        if (!(object instanceof AnnotationNameMatch)) return false;
        return ((AnnotationNameMatch)object).name.equals(this.name);
    }

    public int hashCode() {
        return 37 * 17 + this.name.hashCode();
    }
}
