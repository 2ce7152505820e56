/*
 * Turns ClassMatchRule objects into instrumentation points and registers them with the syncing
 * base class. The matcher for a rule comes from MethodMatcherFactory. The interceptor comes from
 * the rule's class object or, failing that, from a lookup by class name, and a rule with neither
 * is dropped after a warning. Registered points reach the transformer at the next apply, except
 * during unforced premain, when installPoint adds them at once.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleSet;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.apache.log4j.Logger;

public class RuleSyncer
extends InterceptorSyncer {
    public RuleSyncer(Logger logger, BciEngine engine) {
        super(logger, engine);
    }

    public RuleSyncer(Logger logger, BciEngine engine, boolean forced) {
        super(logger, engine, forced);
    }

    /**
     * When the interceptor cannot be resolved, nothing is registered and only the warning from
     * buildPoint remains.
     */
    public void registerRule(ClassMatchRule rule) {
        InstrumentationPoint instrumentationPoint = this.buildRegistration(rule);
        if (instrumentationPoint != null) {
            this.installPoint(instrumentationPoint);
        }
    }

    /**
     * Builds the point without registering it and may return null, which callers must skip.
     */
    public InstrumentationPoint buildRegistration(ClassMatchRule classMatchRule) {
        POJOMatchType matchType = classMatchRule.getMatchType();
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(messages[0] + matchType + "");
        }
        RuleSet ruleSet = MethodMatcherFactory.createMatcher(classMatchRule.getMatchType(), classMatchRule.getClassName(), classMatchRule.getMethodName(), classMatchRule.getParamTypes(), classMatchRule.getMatchFlag(), classMatchRule.getMatchQualifier(), this.logger);
        return this.buildPoint(classMatchRule, ruleSet);
    }

    /**
     * The class object takes precedence; the name is looked up only when getInterceptorClass
     * returns null.
     */
    private InstrumentationPoint buildPoint(ClassMatchRule classMatchRule, RuleSet ruleSet) {
        Class<?> interceptorClass = classMatchRule.getInterceptorClass();
        if (interceptorClass == null) {
            String interceptorClassName = classMatchRule.getInterceptorClassName();
            if (interceptorClassName == null) {
                this.logger.warn(messages[1] + classMatchRule + "");
                return null;
            }
            interceptorClass = MethodMatcherFactory.findInterceptorClass(interceptorClassName);
            if (interceptorClass == null) {
                this.logger.warn(messages[3] + interceptorClassName + messages[2]);
                return null;
            }
        }
        InstrumentationPoint instrumentationPoint = new InstrumentationPoint(ruleSet, interceptorClass);
        // The binding name is copied even when null, while the config is set only when the rule
        // has one.
        instrumentationPoint.setBindingName(classMatchRule.getBindingName());
        if (classMatchRule.getInterceptorConfig() != null) {
            instrumentationPoint.setConfig(classMatchRule.getInterceptorConfig());
        }
        return instrumentationPoint;
    }

    public void installPoint(InstrumentationPoint point) {
        // During premain the sync methods do nothing, so the point is installed right away.
        if (this.isPreMain() && !this.forced) {
            this.engine.getTransformer().addPoint(point);
        }
        // Registration happens in both cases, so the point is in the desired set either way.
        this.register(point);
    }

    // Reverses the rolling five-byte XOR applied to the string table.
    private static String xorDecode(char[] chars) {
        int keyIndex;
        char[] buffer = chars;
        int index = 0;
        int length = buffer.length;
        while (length > index) {
            char[] target = buffer;
            int position = index;
            target[position] = (char)(target[position] ^ ((keyIndex = index % 5) != 0 ? (keyIndex != 1 ? (keyIndex != 2 ? (keyIndex != 3 ? 51 : 112) : 81) : 38) : 83));
            ++index;
            length = buffer.length;
        }
        return new String(buffer).intern();
    }

    /**
     * Built without a toXorChars step, so single-character entries get no extra pre-XOR here.
     */
    private static final String[] messages = new String[]{RuleSyncer.xorDecode("".toCharArray()), RuleSyncer.xorDecode("".toCharArray()), RuleSyncer.xorDecode("".toCharArray()), RuleSyncer.xorDecode("".toCharArray())};
}
