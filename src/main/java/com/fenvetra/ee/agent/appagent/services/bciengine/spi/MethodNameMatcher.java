package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Selects methods by name and, where given, by their exact parameter types and their return type
 * (external type names such as {@code java.lang.String} or {@code int[]}).
 */
public class MethodNameMatcher extends MethodSelectorRule {

    private final StringMatch name;
    private final List<String> parameterTypes;
    private final String returnType;

    /** Methods whose name matches; with {@code noParameters} only those that take none. */
    public MethodNameMatcher(StringMatch name, boolean noParameters) {
        this(name, noParameters ? new ArrayList<String>() : null, null);
    }

    /** The method a spec names: its name, its parameter types, and its return type unless that is empty. */
    MethodNameMatcher(MethodSpec spec, String returnType) {
        this(new StringMatch(StringMatchType.EQUALS, spec.getName()), spec.getParameterTypes(),
                returnType != null ? returnType : spec.getReturnType().isEmpty() ? null : spec.getReturnType());
    }

    MethodNameMatcher(StringMatch name, List<String> parameterTypes, String returnType) {
        this.name = name;
        this.parameterTypes = parameterTypes;
        this.returnType = returnType;
    }

    /** Any of the methods the specs name. */
    static MethodSelectorRule anyOf(List<MethodSpec> specs, String returnType) {
        MethodSelectorRule rule = null;
        for (MethodSpec spec : specs) {
            rule = or(rule, new MethodNameMatcher(spec, returnType));
        }
        return rule;
    }

    public boolean matches(MemberDescriptor member) {
        if (!name.matchString(member.getName())) {
            return false;
        }
        if (parameterTypes != null) {
            Type[] arguments = Type.getArgumentTypes(member.getDescriptor());
            if (arguments.length != parameterTypes.size()) {
                return false;
            }
            for (int i = 0; i < arguments.length; i++) {
                if (!arguments[i].getClassName().equals(parameterTypes.get(i))) {
                    return false;
                }
            }
        }
        return returnType == null || Type.getReturnType(member.getDescriptor()).getClassName().equals(returnType);
    }

    public boolean equals(Object o) {
        if (!(o instanceof MethodNameMatcher)) {
            return false;
        }
        MethodNameMatcher other = (MethodNameMatcher) o;
        return name.equals(other.name) && Objects.equals(parameterTypes, other.parameterTypes)
                && Objects.equals(returnType, other.returnType);
    }

    public int hashCode() {
        return Objects.hash(name, parameterTypes, returnType);
    }

    public String toString() {
        return name + (parameterTypes == null ? "" : parameterTypes.toString()) + (returnType == null ? "" : " " + returnType);
    }
}
