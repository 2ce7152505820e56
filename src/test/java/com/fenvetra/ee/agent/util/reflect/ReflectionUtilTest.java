/*
 * Exercises a reflection helper against a small fixture hierarchy: Node extends the annotated Base
 * and implements Shape, which extends Named. Before all tests, the boot extension's service
 * provider is replaced by a proxy that counts reportError calls, and the saved provider is put
 * back after all tests, so reports from missed lookups can be counted. The tests cover type and
 * annotation queries, cached field and method access with quiet repeat failures, dotted path
 * evaluation with call, argument and index syntax, and class descriptions built from blank labels.
 */
package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.BootServiceProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.TestEngine;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReflectionUtilTest {

    @Retention(RetentionPolicy.RUNTIME)
    @Inherited
    @interface Marker {
        String value();
    }

    interface Named {
    }

    interface Shape extends Named {
    }

    @Marker("base")
    static class Base {
        /**
         * Private, and read and written here only with the helper's boolean flag set to true.
         */
        private String secret = "s";

        /**
         * Public, so getPublicFieldValue can read it.
         */
        public int count = 1;
    }

    static class Node extends Base implements Shape {
        /**
         * Static, so the lookup below can read it with a null instance.
         */
        static Object registry = "r";

        Node next;

        String name;

        /**
         * Backs the index steps such as "items.[1]" in the path tests.
         */
        int[] items = { 10, 20, 30 };

        Node(String name, Node next) {
            this.name = name;
            this.next = next;
        }

        public String getName() {
            return name;
        }

        /**
         * Takes a String, so a typed path argument arrives as its whole text, for example "int/3".
         */
        public String label(String text) {
            return name + text;
        }

        /**
         * Takes a float, so an untyped path argument such as 3 is parsed to 3.0f and the new
         * node's name becomes "b3.0".
         */
        public Node scale(float factor) {
            return new Node(name + factor, null);
        }

        /**
         * Declared only for AbstractCollection, so a lookup with ArrayList must widen through
         * superclasses to find it.
         */
        String describe(AbstractCollection<?> values) {
            return name + values.size();
        }
    }

    /**
     * Counts the reportError calls that reach the proxy provider.
     */
    private static final AtomicInteger reportedErrors = new AtomicInteger();
    /**
     * Holds the provider present before this class ran, so the original can be restored
     * afterwards.
     */
    private static BootServiceProvider bootedProvider;

    @AfterAll
    static void restoreProvider() {
        ((JavaAgentBootExtension) JavaAgentBootExtension.getInstance()).setBootServiceProvider(bootedProvider);
    }

    @BeforeAll
    static void bootProvider() {
        // Saved before the replacement, because the swap below overwrites it.
        bootedProvider = JavaAgentBootExtension.getInstance().getBootServiceProvider();
        // the kernel sets the provider at boot; a cached miss reports an internal error to it
        BootServiceProvider provider = TestEngine.answering(BootServiceProvider.class,
                Map.of("reportError", (proxy, method, args) -> reportedErrors.incrementAndGet()));
        ((JavaAgentBootExtension) JavaAgentBootExtension.getInstance()).setBootServiceProvider(provider);
    }

    @Test
    void typeAndAnnotationQueries() throws Exception {
        // ArrayList's interfaces include those inherited through its superclasses. containsAll is
        // used because the order and the extra entries of the result are not fixed.
        assertTrue(Arrays.asList(ReflectionUtil.getAllInterfaceNames(ArrayList.class)).containsAll(
                List.of("java.util.List", "java.util.Collection", "java.util.RandomAccess")));
        // For an interface, only its superinterfaces are returned, not the interface itself.
        assertArrayEquals(new String[] { Named.class.getName() }, ReflectionUtil.getAllInterfaceNames(Shape.class));
        assertTrue(ReflectionUtil.hasSupertypeNamed(ArrayList.class, "java.util.List"));
        assertTrue(ReflectionUtil.hasAncestorNamed(ArrayList.class, "java.util.AbstractCollection"));
        // walking up to Object, or starting at an interface, ends in false instead of a NullPointerException
        assertFalse(ReflectionUtil.hasAncestorNamed(ArrayList.class, "x.Missing"));
        assertFalse(ReflectionUtil.hasSupertypeNamed(Shape.class, "x.Missing"));
        assertFalse(ReflectionUtil.hasInheritedAnnotation(Shape.class, "x.Missing"));
        assertTrue(ReflectionUtil.hasSuperclassNamed(Node.class, Base.class.getName()));
        assertFalse(ReflectionUtil.hasSuperclassNamed(Object.class, "x.Missing"));
        assertFalse(ReflectionUtil.superclassMatches(Shape.class, new StringMatch(StringMatchType.EQUALS, "x")));
        assertTrue(ReflectionUtil.matchesAnyInterface(Node.class, new StringMatch(StringMatchType.EQUALS, Named.class.getName())));
        assertTrue(ReflectionUtil.isSubtypeOf(Node.class, Named.class));
        assertTrue(ReflectionUtil.isAssignable(Base.class, Node.class));

        assertTrue(ReflectionUtil.hasAnnotationNamed(Base.class, Marker.class.getName()));
        // The marker is declared on Base only, so the declared-annotation check on Node is false,
        // while the inherited check and the type check both succeed.
        assertFalse(ReflectionUtil.hasAnnotationNamed(Node.class, Marker.class.getName()));
        assertTrue(ReflectionUtil.hasInheritedAnnotationNamed(Node.class, Marker.class.getName()));
        assertTrue(ReflectionUtil.hasAnnotationType(Node.class, Marker.class));
        // Reads the marker's "value" element, "base"; an element that does not exist gives null
        // instead of an exception.
        assertEquals("base", ReflectionUtil.getAnnotationAttribute(new Base(), Marker.class.getName(), "value"));
        assertNull(ReflectionUtil.getAnnotationAttribute(new Base(), Marker.class.getName(), "missing"));
        assertEquals("Node", ReflectionUtil.getSimpleClassName(Node.class));
        // the array suffix is blank
        assertEquals("Node", ReflectionUtil.getSimpleClassName(Node[].class));
    }

    @Test
    void cachedFieldAndMethodAccess() throws Exception {
        Node node = new Node("n", null);
        assertEquals("s", ReflectionUtil.getFieldValue(node, "secret", true));
        assertEquals("r", ReflectionUtil.getFieldValue(Node.class, null, "registry"));
        ReflectionUtil.setFieldValue(node, "secret", "t", true);
        assertEquals("t", ReflectionUtil.getFieldValue(node, "secret", true));
        // an inherited field missed in the class alone is still found through the superclasses
        Node sub = new Node("m", null) {};
        // The anonymous subclass does not declare "name" itself: with false only that class is
        // searched and the lookup throws, while with true Node is searched too.
        assertThrows(ReflectionException.class, () -> ReflectionUtil.getFieldValue(sub, "name", false));
        assertEquals("m", ReflectionUtil.getFieldValue(sub, "name", true));
        assertEquals(1, ReflectionUtil.getPublicFieldValue(node, "count"));
        assertEquals("n", ReflectionUtil.getValue(node, "getName"));
        assertEquals("nx", ReflectionUtil.callMethod(node, "label", new Class[] { String.class }, new Object[] { "x" }));
        // no describe(ArrayList): the lookup widens the parameter type through its superclasses
        assertEquals("n2", ReflectionUtil.invokeMethod(node, "describe", new Class[] { ArrayList.class },
                new Object[] { new ArrayList<>(List.of(1, 2)) }));
        // The parameter types choose the (String, Node) constructor, and the trailing arguments
        // are passed to it.
        Node built = ReflectionUtil.construct(Node.class, new Class[] { String.class, Node.class }, "c", node);
        assertEquals(node, built.next);

        // a missing member is a ReflectionException; the second lookup is the cached, quiet one
        int reported = reportedErrors.get();
        // The first miss throws a non-quiet exception and is reported once. The second identical
        // lookup comes from the cache, is quiet and is not reported, which is why the count rises
        // by exactly one.
        ReflectionException missing = assertThrows(ReflectionException.class,
                () -> ReflectionUtil.getFieldValue(node, "absent", true));
        assertFalse(missing.isQuiet());
        assertTrue(assertThrows(ReflectionException.class,
                () -> ReflectionUtil.getFieldValue(node, "absent", true)).isQuiet());
        assertEquals(reported + 1, reportedErrors.get());
        assertThrows(ReflectionException.class, () -> ReflectionUtil.getValue(node, "absent"));
        assertThrows(ReflectionException.class, () -> ReflectionUtil.getValue(node, "absent"));
        // A null target yields a ReflectionException rather than a NullPointerException.
        assertThrows(ReflectionException.class, () -> ReflectionUtil.callMethod(null, "getName",
                ReflectionBase.NO_PARAM_TYPES, ReflectionBase.NO_PARAM_VALUES));
        // Node has no no-argument constructor.
        assertThrows(ReflectionException.class, () -> ReflectionUtil.construct(Node.class, new Class[0]));
    }

    @Test
    void pathEvaluation() throws Exception {
        Node root = new Node("a", new Node("b", null));
        // Each dot is one step: field "next" of root, then field "name" of that node.
        assertEquals("b", ReflectionUtil.evaluate(root, "next.name"));
        assertEquals("b", ReflectionUtil.evaluateExpression(root.next, "getName"));
        // an untyped parameter is parsed as a float; a typed one is passed as its whole text, as String
        assertEquals("b3.0", ReflectionUtil.evaluate(root, "next.scale(3).getName()"));
        // Because the argument is typed, label gets the text "int/3" and returns "a" + "int/3".
        assertEquals("aint/3", ReflectionUtil.evaluate(root, "label(int/3)"));
        // ".[1]" indexes the int array and yields the boxed 20.
        assertEquals(20, ReflectionUtil.evaluate(root, "items.[1]"));
        // several digits in the index part read one element each, joined as text
        assertEquals("2030", ReflectionUtil.evaluate(root, "items.[12]"));
        // Steps run in order on each result: list.get(1) gives "y", then "y".length() gives 1.
        assertEquals(1, ReflectionUtil.evaluateChain(new ArrayList<>(List.of("x", "y")), new String[] { "get(1)", "length()" }));
        // Resolves the path to its last member and to the object that member is read from, here
        // root.next.
        MemberReference ref = ReflectionUtil.resolveMember(root, Node.class, new String[] { "next", "name" });
        assertEquals(Node.class.getDeclaredField("name"), ref.member);
        assertEquals(root.next, ref.target);

        // a missing member ends in the status sink; a step that cannot be taken in a ReflectionException
        EvaluationStatus status = new EvaluationStatus();
        // With a status sink the miss returns null and marks the status unsuccessful instead of
        // throwing.
        assertNull(ReflectionUtil.evaluate(root, "next.absent", status));
        assertFalse(status.isSuccessful());
        // An array's length is not a reflective field, so this step cannot be taken.
        assertThrows(ReflectionException.class, () -> ReflectionUtil.evaluate(root, "items.length"));
        assertThrows(ReflectionException.class, () -> ReflectionUtil.evaluate(root, "items.x"));
        // "x" cannot be parsed as the float that an untyped argument requires.
        assertThrows(ReflectionException.class, () -> ReflectionUtil.evaluate(root, "scale(x)"));
        // evaluateSafely turns the same failure into null.
        assertNull(ReflectionUtil.evaluateSafely(root, "items.length"));
    }

    @Test
    void classDescription() {
        // the labels and separators are blank: the names run together, the class's interfaces last
        assertEquals(Node.class.getName() + Node.class.getName() + Base.class.getName() + Shape.class.getName(),
                ReflectionUtil.describeClass(Node.class));
        // For an interface the text is its own name followed by its superinterface.
        assertEquals(Shape.class.getName() + Named.class.getName(), ReflectionUtil.describeClass(Shape.class));
        StringBuilder text = new StringBuilder();
        ReflectionUtil.appendClassDescription(Node.class, text);
        // The description lists methods with their return type, declaring class and parameter
        // types, but leaves out annotations.
        assertTrue(text.toString().contains("java.lang.String " + Node.class.getName() + ".label(java.lang.String)"));
        assertFalse(text.toString().contains(Marker.class.getName()));
        // every field name starts with the blank prefix of the fields to skip
        assertTrue(ReflectionUtil.getAllFields(Node.class, true).isEmpty());
    }
}
