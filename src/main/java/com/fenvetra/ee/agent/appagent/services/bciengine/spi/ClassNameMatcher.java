package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** The rule set of a CLASS_NAME point: the named class (or the classes a pattern names), and some of its methods. */
public class ClassNameMatcher extends RuleSet {

    /** The external name of the one class this set names, or null when a pattern names the classes. */
    private final String className;

    public ClassNameMatcher(String className, StringMatch methodName) {
        this(className, methodName, false);
    }

    public ClassNameMatcher(String className, StringMatch methodName, boolean noParameters) {
        this(className, new MethodNameMatcher(methodName, noParameters));
    }

    public ClassNameMatcher(String className, MethodSpec method) {
        this(className, new MethodNameMatcher(method, null));
    }

    public ClassNameMatcher(String className, List<MethodSpec> methods) {
        this(className, MethodNameMatcher.anyOf(methods, null));
    }

    public ClassNameMatcher(String className, MethodSelectorRule methods) {
        super(new ExactNameMatcher(new String[] {className.replace('.', '/')}), MatchAll.INSTANCE,
                new ClassMatchRule(StringMatch.ALWAYS_MATCH), methods);
        this.className = className.replace('/', '.');
    }

    /** The classes whose names the pattern matches; their methods are added with {@link #addMethodMatcher}. */
    public ClassNameMatcher(StringMatch classNames) {
        setPrimary(new StringMatchRule(new StringMatch(classNames.getMatchType(), classNames.getMatchPattern().replace('.', '/'))));
        setSecondary(MatchAll.INSTANCE);
        setTertiary(new ClassMatchRule(StringMatch.ALWAYS_MATCH));
        this.className = null;
    }

    public void addMethodMatcher(MethodSelectorRule methods) {
        setMethodSelector(MethodSelectorRule.or(getMethodSelector(), methods));
    }

    /** The external names of the classes this set names, or null when a pattern names them. */
    public Collection<String> getClassNames() {
        return className == null ? null : Collections.singleton(className);
    }
}
