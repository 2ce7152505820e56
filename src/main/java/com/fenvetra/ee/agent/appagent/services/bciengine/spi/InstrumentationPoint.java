package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorConfigData;

import java.util.Collection;
import java.util.Objects;

/** Where the engine instruments: the rule set that picks classes and methods, and the interceptor that runs there. */
public class InstrumentationPoint {

    private final RuleSet ruleSet;
    private final Class<?> interceptorClass;
    private final String pointKind;
    private final String pointScope;
    private volatile Object settings;
    private volatile String matchedClassName;
    private volatile boolean disabled;
    private volatile String bindingName;

    public InstrumentationPoint(RuleSet ruleSet, Class<?> interceptorClass) {
        this(ruleSet, interceptorClass, null, null);
    }

    public InstrumentationPoint(RuleSet ruleSet, Class<?> interceptorClass, String pointKind, String pointScope) {
        this.ruleSet = ruleSet;
        this.interceptorClass = interceptorClass;
        this.pointKind = pointKind;
        this.pointScope = pointScope;
    }

    public RuleSet getRuleSet() {
        return ruleSet;
    }

    public Class<?> getInterceptorClass() {
        return interceptorClass;
    }

    public String getPointKind() {
        return pointKind;
    }

    public String getPointScope() {
        return pointScope;
    }

    public Object getSettings() {
        return settings;
    }

    public void setSettings(Object settings) {
        this.settings = settings;
    }

    /** Takes the interceptor's configuration, which the point does not use. */
    public void setConfig(InterceptorConfigData config) {
    }

    /** The name under which the classes this point matches are bound instead of instrumented, or null. */
    public String getBindingName() {
        return bindingName;
    }

    public void setBindingName(String bindingName) {
        this.bindingName = bindingName;
    }

    /** Records the last class the point was found to match. */
    public void setMatchedClass(String className, ClassLoader loader) {
        this.matchedClassName = className;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /** Set when the point's interceptor cannot be created: the point then instruments nothing. */
    public void disable() {
        disabled = true;
    }

    public boolean isClassNameBased() {
        return ruleSet instanceof ClassNameMatcher && ((ClassNameMatcher) ruleSet).getClassNames() != null;
    }

    public Collection<String> getClassNames() {
        return ((ClassNameMatcher) ruleSet).getClassNames();
    }

    /** The same rules and interceptor, whatever the settings. */
    public boolean isEquivalentTo(InstrumentationPoint other) {
        return equals(other);
    }

    /** The id under which instrumented code reaches this point's interceptor. */
    public int getInterceptorId() {
        return InterceptorClassRegistryBoot.getInterceptorId(this);
    }

    public boolean equals(Object o) {
        if (!(o instanceof InstrumentationPoint)) {
            return false;
        }
        InstrumentationPoint other = (InstrumentationPoint) o;
        return ruleSet.equals(other.ruleSet) && interceptorClass == other.interceptorClass;
    }

    public int hashCode() {
        return Objects.hash(ruleSet, interceptorClass);
    }

    public String toString() {
        return ruleSet + " -> " + interceptorClass.getName() + (matchedClassName == null ? "" : " " + matchedClassName);
    }
}
