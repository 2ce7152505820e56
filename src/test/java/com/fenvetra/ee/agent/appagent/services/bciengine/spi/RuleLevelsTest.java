/*
 * Tests each level of the rules the engine uses to choose methods, using the nested Shop class.
 * Class-name rules look at a ClassContext, class-structure rules also consult a ClassTarget, and
 * method-context rules see the parameter names, parameter types and annotations held in a
 * MethodContext. Method selectors look at a MemberDescriptor. The selects helper chains the four
 * levels of a RuleSet in that order, and the last test runs it on rule sets that
 * MethodMatcherFactory builds for several POJOMatchType values.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.MethodMatcherFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.TestEngine;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuleLevelsTest {

    /**
     * Gives the rules something to find: the Runnable interface, the field stock, and the
     * deprecated method order, whose descriptor is (ILjava/lang/String;)Ljava/lang/String;.
     */
    static class Shop implements Runnable {
        int stock;

        public void run() {
        }

        @Deprecated
        public String order(int count, String item) {
            return item + count;
        }
    }

    private static StringMatch match(StringMatchType type, String pattern) {
        return new StringMatch(type, pattern);
    }

    /**
     * Built from the dotted name, yet the first test shows getClassName returning the
     * slash-separated internal form.
     */
    private final ClassContext shop = new ClassContext(Shop.class.getClassLoader(), Shop.class.getName());
    private final ClassTarget target = new ClassTarget(Shop.class, false, null);

    private static Method order() throws Exception {
        return Shop.class.getMethod("order", int.class, String.class);
    }

    private MethodContext orderContext() throws Exception {
        // The type names are in dotted form and the parameter names follow order's signature,
        // count then item.
        return new MethodContext(shop.getClassName(), new MemberDescriptor(order()), new String[] {"int", "java.lang.String"},
                new MethodContext.Parameter[] {new MethodContext.Parameter("count"), new MethodContext.Parameter("item")});
    }

    @Test
    void classNameRulesCompareTheInternalName() {
        String internal = Shop.class.getName().replace('.', '/');
        String pkg = internal.substring(0, internal.lastIndexOf('/'));
        assertEquals(internal, shop.getClassName());
        assertTrue(new PackagePrefixMatcher(new String[] {pkg}).matches(shop));
        // A prefix one character short of the package does not match, so the check is not a plain
        // startsWith on the name.
        assertFalse(new PackagePrefixMatcher(new String[] {pkg.substring(0, pkg.length() - 1)}).matches(shop));
        assertTrue(new ExactNameMatcher(new String[] {internal}).matches(shop));
        // Shop is nested, so its internal name ends in RuleLevelsTest$Shop and the suffix "$Shop"
        // matches.
        assertTrue(new StringMatchRule(match(StringMatchType.ENDSWITH, "$Shop")).matches(shop));
        assertFalse(new NotRule(new StringMatchRule(StringMatch.ALWAYS_MATCH)).matches(shop));
    }

    @Test
    void structureRulesAskTheClassTarget() {
        assertTrue(new NameEqualsRule(Shop.class.getName()).evaluate(shop, target));
        assertTrue(new NameContainsRule("$Sh").matches(shop, target));
        // The internal name contains "/RuleLevelsTest$" because the package path ends in a slash
        // and the nesting adds the dollar sign.
        assertTrue(new ClassNameMatchRule(match(StringMatchType.CONTAINS, "/RuleLevelsTest$")).matchesAlt(shop, target));
        assertTrue(new MethodNameMatchRule(match(StringMatchType.EQUALS, "order")).matches(shop, target));
        assertFalse(new FieldNameMatchRule(match(StringMatchType.EQUALS, "price")).matches(shop, target));
        // The filter is tested against order's descriptor, whose parameter part is
        // (ILjava/lang/String;).
        assertTrue(new StringMatchFilter(match(StringMatchType.STARTSWITH, "(ILjava/lang/String;)")).matches(shop, target));
        ClassStructureRule either = new ClassStructureOrRule(new FieldNameMatchRule(match(StringMatchType.EQUALS, "price")),
                new FieldNameMatchRule(match(StringMatchType.EQUALS, "stock")));
        assertTrue(either.evaluate(shop, target));
        // Swapping the two operands leaves the hash code unchanged, so the hash of the or rule
        // does not depend on their order.
        assertEquals(either.hashCode(), new ClassStructureOrRule(new FieldNameMatchRule(match(StringMatchType.EQUALS, "stock")),
                new FieldNameMatchRule(match(StringMatchType.EQUALS, "price"))).hashCode());
        assertTrue(new InterfaceRule(Runnable.class.getName()).matches(shop, target));
        // a class the engine cannot describe (no class catalog) answers no structure question
        ClassTarget unknown = new ClassTarget("demo/Unknown", new byte[0], null, TestEngine.answering(Collections.emptyMap()));
        // Even an empty substring, which any name contains, does not match when the target cannot
        // be described.
        assertFalse(new NameContainsRule("").matches(new ClassContext(null, "demo/Unknown"), unknown));
    }

    @Test
    void methodContextRulesAskTheMethod() throws Exception {
        MethodContext context = orderContext();
        assertTrue(new ClassMatchRule(match(StringMatchType.ENDSWITH, "$Shop")).evaluate(shop, target, context));
        assertTrue(new ParameterMatchRule(match(StringMatchType.EQUALS, "item")).matches(shop, target, context));
        // The context lists the type as java.lang.String, but the rule matches it in
        // slash-separated form.
        assertTrue(new ParameterTypeMatchRule(match(StringMatchType.EQUALS, "java/lang/String")).matches(shop, target, context));
        assertTrue(new AnnotationNameMatch(Deprecated.class.getName()).matches(shop, target, context));
        assertFalse(new PatternNameMatch("run").matches(shop, target, context));
        MatchRule both = new AndRule(new AnnotationNameMatch(Deprecated.class.getName()), new PatternNameMatch("order"));
        assertTrue(both.evaluate(shop, target, context));
        assertEquals(both.hashCode(), new AndRule(new PatternNameMatch("order"), new AnnotationNameMatch(Deprecated.class.getName())).hashCode());
        // With no parameter types or names in the context, the parameter name rule finds nothing
        // to match.
        assertFalse(new ParameterMatchRule(match(StringMatchType.EQUALS, "item")).matches(shop, target,
                new MethodContext(shop.getClassName(), new MemberDescriptor(order()), new String[0], null)));
    }

    @Test
    void methodSelectorsPickMethods() throws Exception {
        MemberDescriptor order = new MemberDescriptor(order());
        MethodKey key = new MethodKey("order", "(ILjava/lang/String;)Ljava/lang/String;");
        assertTrue(new SingleMethodRule(key).matches(order));
        assertTrue(new MethodSetMatcher(new MethodKey[] {key, new MethodKey("run", "()V")}).matches(order));
        // The same equality check on "order" fails when the second argument is true; the or rule
        // below succeeds through its second matcher, which is built with false.
        assertFalse(new MethodNameMatcher(match(StringMatchType.EQUALS, "order"), true).matches(order));
        MethodSelectorRule named = new OrRule(new MethodNameMatcher(match(StringMatchType.EQUALS, "run"), true),
                new MethodNameMatcher(match(StringMatchType.STARTSWITH, "ord"), false));
        assertTrue(named.matches(order));
    }

    /** Whether the rule set selects the method of Shop, level by level as the engine does. */
    private boolean selects(RuleSet rules, Method method) throws Exception {
        // The && operator stops at the first level that fails, and the tertiary level is always
        // given order's context, whichever method is passed in.
        return rules.getPrimary().matches(shop) && rules.getSecondary().evaluate(shop, target)
                && rules.getTertiary().evaluate(shop, target, orderContext())
                && rules.getMethodSelector().matches(new MemberDescriptor(method));
    }

    @Test
    void theFactoryBuildsARuleSetForEachPojoMatchType() throws Exception {
        Logger log = Logger.getLogger(RuleLevelsTest.class);
        // Selects order when the class name is Shop's and the parameter types are order's.
        assertTrue(selects(MethodMatcherFactory.createMatcher(POJOMatchType.CLASS_NAME, Shop.class.getName(), "order",
                Arrays.asList("int", "java.lang.String"), false, null, log), order()));
        // Naming Runnable as a class name fails at the class level, while naming it as an
        // interface below succeeds.
        assertFalse(selects(MethodMatcherFactory.createMatcherWithoutList(POJOMatchType.CLASS_NAME, Runnable.class.getName(),
                "order", log), order()));
        assertTrue(selects(MethodMatcherFactory.createMatcherWithoutList(POJOMatchType.IMPLEMENTS_INTERFACE,
                Runnable.class.getName(), "order", log), order()));
        assertTrue(selects(MethodMatcherFactory.createMatcherWithoutList(POJOMatchType.HAS_METHOD_PARAMETER,
                String.class.getName(), "order", log), order()));
        // This rule set comes from a list of MethodSpec rather than a method name, and it selects
        // order because order returns String.
        assertTrue(selects(MethodMatcherFactory.createMatcherFromList(POJOMatchType.RETURNS, String.class.getName(),
                Collections.singletonList(new MethodSpec("order", Arrays.asList("int", "java.lang.String")))), order()));
        assertFalse(selects(MethodMatcherFactory.createMatcherWithoutList(POJOMatchType.RETURNS, "int", "order", log), order()));
        // Building a MATCHES_CLASS rule set through this factory method throws an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> MethodMatcherFactory.createMatcherWithoutList(
                POJOMatchType.MATCHES_CLASS, Shop.class.getName(), "order", log));
    }
}
