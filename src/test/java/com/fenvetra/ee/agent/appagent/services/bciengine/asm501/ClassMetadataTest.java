/*
 * Exercises the ASM-based class metadata code. A @BeforeAll gets a real Instrumentation from
 * ByteBuddyAgent and builds an engine proxy whose answers are filled in after it exists: bootstrap
 * statistics, a BootstrapClassCache and a ClassInfoCache, which are built on the engine that
 * returns them. Tests describe a class generated in memory without loading it, look up bootstrap
 * classes by name and count those lookups, and check that StackMapVerifier cannot be built. They
 * also compute checksums and inlineability of Sample's methods through ChecksumMethodNode.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.BootstrapClassCache;
import com.fenvetra.ee.agent.appagent.services.bciengine.ChecksumSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.TestEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BootstrapStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassTarget;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TypeMatcher;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.util.spi.RuntimeContext;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import static org.junit.jupiter.api.Assertions.*;

/** Job 5: class metadata without loading, bootstrap classes by name, bytecode verification, method checksums. */
class ClassMetadataTest {

    /**
     * Counts calls on the BootstrapStatistics proxy by method name; shared by the tests, so it is
     * read before and after a run to count the lookups made in between.
     */
    static final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();
    /**
     * A logger proxy that accepts every call and does nothing, handed to the code that needs one.
     */
    static final AgentLogger log = TestEngine.answering(AgentLogger.class, Map.of());
    static Instrumentation instrumentation;
    static BciEngine engine;
    static ClassInfoCache cache;

    /**
     * The BootstrapClassCache constructor is not accessible from this package, so it is called by
     * reflection with the shared Instrumentation; startEngine passes a null scheduler.
     */
    static BootstrapClassCache bootstrapCache(BciEngine config, RuntimeContext scheduler) throws Exception {
        Constructor<BootstrapClassCache> create = BootstrapClassCache.class.getDeclaredConstructor(Instrumentation.class,
                BciEngine.class, RuntimeContext.class);
        create.setAccessible(true);
        return create.newInstance(instrumentation, config, scheduler);
    }

    @BeforeAll
    static void startEngine() throws Exception {
        // ByteBuddyAgent.install attaches an agent to the running JVM and returns its
        // Instrumentation, which BootstrapClassCache is built with.
        instrumentation = ByteBuddyAgent.install();
        // The proxy's handler looks this map up on every call, so entries put after answering
        // returns still take effect; that is how the engine can answer with objects built on
        // itself.
        Map<String, InvocationHandler> answers = new HashMap<String, InvocationHandler>();
        BootstrapStatistics statistics = TestEngine.answering(BootstrapStatistics.class, Map.of(
                "incrementNumberOfBootstrapClassLookups", (p, m, a) -> counts.merge(m.getName(), 1, Integer::sum)));
        answers.put("getBootstrapStatistics", (p, m, a) -> statistics);
        engine = TestEngine.answering(answers);
        // Built with a null scheduler; findsBootstrapClassesByName builds its own cache with a
        // recording scheduler.
        BootstrapClassCache bootstrap = bootstrapCache(engine, null);
        answers.put("getClassLookup", (p, m, a) -> bootstrap);
        // getOrCreate is handed the engine; the cache is then also returned by getClassInfoCache
        // to any code that asks the engine for it.
        cache = ClassInfoCache.getOrCreate(engine);
        answers.put("getClassInfoCache", (p, m, a) -> cache);
    }

    /** Bytes of a class that is never loaded: gen/Unloaded extends AbstractList implements Runnable. */
    static byte[] unloadedClass() {
        // With flags 0, ASM computes neither max sizes nor frames, and none are needed because
        // both methods are abstract and have no code.
        ClassWriter writer = new ClassWriter(0);
        // Names are internal, with slashes: the superclass AbstractList brings List and Collection
        // through its own supertypes, and Runnable is declared directly.
        writer.visit(Opcodes.V11, Opcodes.ACC_PUBLIC, "gen/Unloaded", null, "java/util/AbstractList",
                new String[] {"java/lang/Runnable"});
        writer.visitField(Opcodes.ACC_PRIVATE, "count", "I", null, null);
        writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "run", "()V", null, null);
        writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "get", "(I)Ljava/lang/Object;", null, null);
        return writer.toByteArray();
    }

    @Test
    void describesClassesWithoutLoadingThem() {
        // An empty subclass gives a loader distinct from the test's own, so the assertSame below
        // can tell which loader the descriptor keeps.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
        };
        // ClassTarget works from the bytes alone; gen/Unloaded is never defined in any loader.
        TypeMatcher unloaded = new ClassTarget("gen/Unloaded", unloadedClass(), loader, engine).getTypeMatcher();
        assertTrue(unloaded.nameEquals("gen.Unloaded"));
        // supertypes are found by name among the bootstrap classes, two levels up and through interfaces
        assertTrue(unloaded.matchesInterface("java.lang.Runnable"));
        // gen/Unloaded does not declare Collection; it is reached through AbstractList and its
        // supertypes.
        assertTrue(unloaded.matchesInterface("java.util.Collection"));
        // Map is not among the supertypes, so the match fails.
        assertFalse(unloaded.matchesInterface("java.util.Map"));

        // Method and field names come out in declaration order: run, then get, and the single
        // field count.
        ClassDescriptor described = cache.getClassInfo("gen/Unloaded", unloadedClass(), loader);
        assertSame(loader, described.getClassLoader());
        assertEquals(Arrays.asList("run", "get"), described.getMethodNames());
        assertEquals(Arrays.asList("count"), described.getFieldNames());
        assertEquals("java/util/AbstractList", described.getSuperClass().getName());
        // A null loader looks the class up among the bootstrap classes, where List is found.
        ClassDescriptor list = cache.getDescriptor(Type.getType(List.class), null);
        assertTrue(list.isInterface());
        // List is a supertype of gen/Unloaded through AbstractList, so it is assignable from it
        // and not the other way round.
        assertTrue(list.isAssignableFrom(described));
        assertFalse(described.isAssignableFrom(list));
        // String is unrelated to gen/Unloaded, so it is not assignable from it.
        assertFalse(cache.getDescriptor(Type.getType(String.class), null).isAssignableFrom(described));

        // An array descriptor is named in JVM descriptor form, and its Type is the same array
        // type.
        ClassDescriptor strings = cache.getDescriptor(Type.getType(String[].class), null);
        assertEquals("[Ljava/lang/String;", strings.getName());
        assertEquals(Type.getType(String[].class), strings.getType());
        // Array assignability follows Java's rules: String[] goes to Object[] but not back, every
        // array goes to Cloneable, and int[][] and long[][] are unrelated.
        assertTrue(cache.getDescriptor(Type.getType(Object[].class), null).isAssignableFrom(strings));
        assertFalse(strings.isAssignableFrom(cache.getDescriptor(Type.getType(Object[].class), null)));
        assertTrue(cache.getDescriptor(Type.getType(Cloneable.class), null).isAssignableFrom(strings));
        assertFalse(cache.getDescriptor(Type.getType(int[][].class), null)
                .isAssignableFrom(cache.getDescriptor(Type.getType(long[][].class), null)));

        // A class that no loader can find gives a descriptor marked unresolved instead of an
        // exception.
        assertTrue(cache.getDescriptor(Type.getObjectType("no/such/Thing"), loader).isUnresolved());
        // blank: every name given as text is taken for an array name and loses its last two characters
        assertEquals("[Ljava/lang/Stri;", cache.getClassInfo("java/lang/String", null).getName());
    }

    @Test
    void findsBootstrapClassesByName() throws Exception {
        // Each call to the scheduler's schedule method is recorded with its arguments; the first
        // argument is the task to run.
        List<Object[]> scheduled = new ArrayList<Object[]>();
        RuntimeContext scheduler = TestEngine.answering(RuntimeContext.class, Map.of("schedule", (p, m, a) -> {
            scheduled.add(a);
            return null;
        }));
        BootstrapClassCache bootstrap = bootstrapCache(engine, scheduler);
        // The count is read first, because counts is shared and may already hold lookups from
        // startEngine's cache or other tests.
        int lookups = counts.getOrDefault("incrementNumberOfBootstrapClassLookups", 0);
        assertSame(String.class, bootstrap.findClass("java.lang.String"));
        assertSame(String.class, bootstrap.resolveClass("java.lang.String"));
        // This test class is not a bootstrap class, so findClass returns null, whereas
        // resolveClass throws for a missing name.
        assertNull(bootstrap.findClass(getClass().getName()));
        assertThrows(ClassNotFoundException.class, () -> bootstrap.resolveClass("java.lang.NoSuchClass"));
        // blank: internal names are not converted before the lookup
        assertThrows(ClassNotFoundException.class, () -> bootstrap.resolveClass("java/lang/String"));
        // Of the five lookups above, the counter grows by exactly two.
        assertEquals(lookups + 2, counts.get("incrementNumberOfBootstrapClassLookups"));
        // the refresh is scheduled on the given scheduler and schedules itself again while the cache is in use
        assertEquals(1, scheduled.size());
        ((Runnable) scheduled.get(0)[0]).run();
        assertEquals(2, scheduled.size());
    }

    /** Methods to checksum. */
    static class Sample {
        int x;

        int getX() {
            return x;
        }

        int getY() {
            return x;
        }

        int sum(int n) {
            int total = 0;
            for (int i = 0; i < n; i++) {
                total += i;
            }
            return total;
        }

        String name() {
            return toString();
        }

        synchronized int syncX() {
            return x;
        }
    }

    @Test
    void verifierIsStoppedByItsBlankObjectType() throws Exception {
        // blank: StackMapVerifier's static Type.getObjectType("") fails, so no class can be verified (FrameAnalyzer neither)
        ExceptionInInitializerError stop = assertThrows(ExceptionInInitializerError.class,
                () -> new StackMapVerifier(TestEngine.bytesOf(Sample.class), Sample.class.getClassLoader(), log));
        assertTrue(stop.getCause() instanceof StringIndexOutOfBoundsException);
    }

    /**
     * Reads the class with a visitor that wraps each method in a ChecksumMethodNode over a fresh
     * MethodNode delegate, keyed by method name, constructor included. Names must be unique, and
     * Sample has no overloads. The callback passed in collects every node that registers itself.
     */
    static Map<String, ChecksumMethodNode> checksums(byte[] bytes, Map<String, MethodNode> delegates) {
        Map<String, ChecksumMethodNode> nodes = new LinkedHashMap<String, ChecksumMethodNode>();
        List<ChecksumSource> registered = new ArrayList<ChecksumSource>();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodNode delegate = new MethodNode();
                delegates.put(name, delegate);
                ChecksumMethodNode node = new ChecksumMethodNode(delegate, registered::add, access, name, desc, signature,
                        exceptions, log);
                nodes.put(name, node);
                return node;
            }
        }, 0);
        // Each node registered itself once, in visiting order, and nothing else was registered;
        // the LinkedHashMap keeps that order for the comparison.
        assertEquals(new ArrayList<ChecksumSource>(nodes.values()), registered);
        return nodes;
    }

    @Test
    void checksumsAndInlineabilityOfMethodBodies() throws Exception {
        Map<String, MethodNode> delegates = new HashMap<String, MethodNode>();
        Map<String, ChecksumMethodNode> nodes = checksums(TestEngine.bytesOf(Sample.class), delegates);
        // The delegate ends with as many instructions as the node, so checksumming passes the
        // whole body on.
        assertEquals(nodes.get("sum").instructions.size(), delegates.get("sum").instructions.size());
        // getX only loads a field and returns; sum loops, name calls another method and syncX is
        // synchronized, and none of those three is inlineable.
        assertTrue(nodes.get("getX").isInlineable());
        assertFalse(nodes.get("sum").isInlineable());
        assertFalse(nodes.get("name").isInlineable());
        assertFalse(nodes.get("syncX").isInlineable());
        // getX and getY have the same opcodes and descriptor, yet their body checksums differ,
        // while their descriptor checksums match.
        assertNotEquals(nodes.get("getX").getBodyChecksum(), nodes.get("getY").getBodyChecksum());
        assertEquals(nodes.get("getX").getDescriptorChecksum(), nodes.get("getY").getDescriptorChecksum());
        // Reading the same bytes again, with the delegates map overwritten, gives the same
        // checksum for sum, so checksums are stable across reads.
        Map<String, ChecksumMethodNode> again = checksums(TestEngine.bytesOf(Sample.class), delegates);
        assertEquals(nodes.get("sum").getBodyChecksum(), again.get("sum").getBodyChecksum());

        // checksum text is taken as UTF-8 whatever the platform charset
        String desc = "(Lgen/\u00dcber;)V";
        // The expected descriptor checksum is the CRC32 of the descriptor's UTF-8 bytes; Ü takes
        // two bytes in UTF-8, so another charset would give another value.
        CRC32 crc = new CRC32();
        crc.update(desc.getBytes(StandardCharsets.UTF_8));
        assertEquals(crc.getValue(), node(desc, Opcodes.ICONST_1, Opcodes.IADD).getDescriptorChecksum());
        // blank separators: opcodes 4,96 and 49,6 give the same text, so the same checksum
        assertEquals(node("()V", Opcodes.ICONST_1, Opcodes.IADD).getBodyChecksum(),
                node("()V", Opcodes.DALOAD, Opcodes.ICONST_3).getBodyChecksum());
    }

    /**
     * Builds a static method m with the given descriptor and a body of bare opcodes, added
     * straight to its instruction list without visiting; its register callback does nothing.
     */
    static ChecksumMethodNode node(String desc, int... opcodes) {
        ChecksumMethodNode node = new ChecksumMethodNode(new MethodNode(), m -> { }, Opcodes.ACC_STATIC, "m", desc, null,
                null, log);
        for (int opcode : opcodes) {
            node.instructions.add(new InsnNode(opcode));
        }
        return node;
    }
}
