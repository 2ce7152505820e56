/*
 * Tests the hotspot timing paths of the bytecode engine three ways: a full agent run that logs
 * call times for a transaction, direct calls to the hotspot interceptor driven by a CPU clock the
 * test moves, and template methods inlined with ASM into Target.twice at entry, return and throw.
 * Template code reports into the shared records list through record, so the inlining test reads
 * that list in call order and clears it between calls. The define helper rewrites only the method
 * twice and loads the result through a new child class loader, so each call yields its own copy of
 * Target. Static hotspot state that the interceptor test changes is put back in its finally block.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import com.fenvetra.ee.agent.appagent.AgentUnderTest;
import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.boot.hotspot.INonBootThreadCPUGetter;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.Fixture;
import com.fenvetra.ee.agent.appagent.services.bciengine.TestEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.InlineMethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.hotspot.HotspotInlineTransformerTemplate;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.hotspot.HotspotTemplateInstrumenter;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.TemplateArgument;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleSet;
import com.fenvetra.ee.agent.util.AgentLogger;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** Job 6: hotspot timing through the interceptor path, and template code inlined into a method. */
public class HotspotTimingTest {

    /**
     * Entries are appended in call order by record; the inlining test compares the whole list
     * after each call, so it must clear the list first.
     */
    static final List<String> records = Collections.synchronizedList(new ArrayList<String>());
    static final AgentLogger log = TestEngine.answering(AgentLogger.class, Map.of());

    /**
     * The entry is the word followed by the id, plus "<0" only when elapsed is negative:
     * record("exit", 1, 5) adds "exit1", while record("exit", 1, -3) adds "exit1<0", which would
     * fail the list comparison.
     */
    public static void record(String what, int id, long elapsed) {
        records.add(what + id + (elapsed >= 0 ? "" : "<0"));
    }

    /** A template the blank getter prefix leaves intact: no void static method but setters followed by getters. */
    public static class Timing {
        /**
         * Set on entry and read on exit, and static, so every inlined call shares one slot.
         */
        private static long start;

        static void setStart(long value) {
            start = value;
        }

        static long getStart() {
            return start;
        }

        /**
         * The id parameter gets whatever the instrumenter's getTemplateValue returns; with
         * ordinals that is the ordinal of methodEntry, which the test expects to be 0.
         */
        @TemplateMethodAnnotation(types = TemplateMethod.MethodType.methodEntry)
        static Object enter(int id) {
            setStart(System.nanoTime());
            HotspotTimingTest.record("enter", id, 0);
            return null;
        }

        /**
         * One method serves both exit kinds, and the id tells them apart: the test expects "exit1"
         * after a return and "exit2" after a throw.
         */
        @TemplateMethodAnnotation(types = {TemplateMethod.MethodType.normalMethodExit, TemplateMethod.MethodType.exceptionMethodExit})
        static Object exit(int id) {
            HotspotTimingTest.record("exit", id, System.nanoTime() - getStart());
            return null;
        }
    }

    /** A template with exit code alone. */
    public static class ExitTiming {
        /**
         * With no entry method, the inliner has to handle a template that adds code at the return
         * alone.
         */
        @TemplateMethodAnnotation(types = TemplateMethod.MethodType.normalMethodExit)
        static Object exit(int id) {
            HotspotTimingTest.record("exit", id, 0);
            return null;
        }
    }

    public static class Target {
        /**
         * Gives the inliner two exit paths: a throw for negative input and a normal return
         * otherwise.
         */
        public static int twice(int x) {
            if (x < 0) {
                throw new IllegalArgumentException();
            }
            return 2 * x;
        }
    }

    @Test
    void aTemplateRuleTimesTheMethodsATransactionCalls() throws Exception {
        AgentUnderTest.start();
        new Fixture().handle();
        // the template cannot be inlined (its names are blank), so both methods are timed through the interceptor path
        String name = Fixture.class.getName();
        // Pattern.quote keeps the dots and brackets of the names literal, so only the four digit
        // groups are regular expressions.
        Pattern line = Pattern.compile(Pattern.quote(name + ".handle [" + name + ".cheap ") + "(\\d+) (\\d+), "
                + Pattern.quote(name + ".costly ") + "(\\d+) (\\d+)]");
        Path bciLog = AgentUnderTest.logsDir().toPath().resolve("0");
        // The line may appear only after handle has returned, so the test polls the file until the
        // pattern is found.
        AgentUnderTest.waitFor(() -> line.matcher(read(bciLog)).find());
        // The matcher used inside waitFor is discarded, so the file is read and matched again here
        // to get the groups.
        Matcher times = line.matcher(read(bciLog));
        assertTrue(times.find());
        int[] t = new int[4];
        for (int i = 0; i < 4; i++) {
            t[i] = Integer.parseInt(times.group(i + 1));
        }
        // Reading each pair as a start and an end, cheap must end no later than costly starts, and
        // costly's span must be longer; for example 3 5, 6 20 passes, since 5 <= 6 and 14 > 2.
        assertTrue(t[1] <= t[2] && t[3] - t[2] > t[1] - t[0], times.group());
    }

    private static String read(Path file) {
        try {
            // A missing or unreadable file reads as empty, so waitFor keeps polling instead of
            // failing on the exception.
            return Files.readString(file);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    void interceptorPathRecordsNestedCallsPerThread() throws Exception {
        BootHotspotData data = new BootHotspotData();
        data.txnStartTime = 1000;
        // Room for ten calls of three ints each, with a stack ten deep to match maxDepth below.
        data.runData = new int[30];
        data.stack = new short[10];
        data.isExitPoint = new boolean[10];
        // the record's clock is the CPU time source, which the test moves (the agent's own clock may be running)
        data.collectCPU = true;
        long[] now = new long[1];
        // The agent's getter and depth are saved so the finally block can restore them for later
        // tests in the same JVM.
        INonBootThreadCPUGetter agentGetter = BootHotspotData.threadCPUGetter;
        int agentDepth = BootHotspotData.maxDepth;
        // The interceptor finds its record through this thread-local, so every call below must run
        // on this thread.
        BootHotspotData.hotspotThreadLocal.set(data);
        BootHotspotData.threadCPUGetter = () -> now[0];
        BootHotspotData.maxDepth = 10;
        // Index 5 is the last argument outer passes to methodStart; the test later expects outer's
        // slot marked as an exit point and inner's slot, with index 6, not marked.
        HotspotDirectory.isExitArray[5] = true;
        try {
            IInlineInterceptor outer = new HotspotInlineTransformerTemplate();
            now[0] = 1010;
            outer.methodStart(this, "t", "outer", null, 7, 5);
            // another interceptor instance, as getInterceptor makes per class, keeps this thread's open calls
            IInlineInterceptor inner = new HotspotInlineTransformerTemplate();
            now[0] = 1015;
            inner.methodStart(this, "t", "inner", null, 8, 6);
            now[0] = 1020;
            inner.methodEnd(this, "t", "inner", null, null, null, 6, null);
            now[0] = 1030;
            outer.methodEnd(this, "t", "outer", null, null, null, 5, null);
            // Each call leaves three ints: its method index, then its start and end less
            // txnStartTime. Outer gives 7, 1010-1000=10, 1030-1000=30, and inner gives 8, 15, 20,
            // with outer first because it started first.
            assertArrayEquals(new int[] {7, 10, 30, 8, 15, 20}, Arrays.copyOf(data.runData, 6));
            assertEquals(2, data.callCount);
            // The ends come in the reverse order of the starts, so the stack pointer returns to 0.
            assertEquals(0, data.stackPtr);
            assertTrue(data.isExitPoint[0]);
            assertFalse(data.isExitPoint[1]);

            // a call shorter than the trim threshold leaves no entry
            BootHotspotData.HOTSPOT_TRIM_THRESHOLD_MS = 10;
            // This call lasts 1045-1040=5 clock units, below the threshold of 10, so dataPtr stays
            // at the six ints of the two earlier calls and slot 8 stays 0.
            now[0] = 1040;
            outer.methodStart(this, "t", "short", null, 9, 5);
            now[0] = 1045;
            outer.methodEnd(this, "t", "short", null, null, null, 5, null);
            assertEquals(6, data.dataPtr);
            assertEquals(0, data.runData[8]);
        } finally {
            BootHotspotData.hotspotThreadLocal.remove();
            BootHotspotData.threadCPUGetter = agentGetter;
            BootHotspotData.maxDepth = agentDepth;
            BootHotspotData.HOTSPOT_TRIM_THRESHOLD_MS = 0;
            HotspotDirectory.isExitArray[5] = false;
        }
    }

    /** An instrumenter of the template that gives each template parameter the ordinal of its method's type. */
    private static InlineTemplateBase ordinals(Class<?> template) {
        return new InlineTemplateBase(template.getName(), null) {
            // Every template parameter gets the ordinal of its method's type, whatever its index,
            // name or type; this is what lets the records show which exit path ran.
            public Object getTemplateValue(int index, String name, TemplateMethod.MethodType methodType, Type type) {
                return methodType.ordinal();
            }

            protected void addTemplateArgs(List<TemplateArgument> arguments) {
            }
        };
    }

    @Test
    void templateCodeIsInlinedAtEntryReturnAndThrow() throws Exception {
        Method twice = define(Target.class, ordinals(Timing.class), null, null).getMethod("twice", int.class);
        assertEquals(6, twice.invoke(null, 3));
        assertEquals(Arrays.asList("enter0", "exit1"), records);
        records.clear();
        // The original IllegalArgumentException reaches the caller, wrapped by reflection, after
        // the exception exit template has recorded "exit2".
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> twice.invoke(null, -1));
        assertTrue(thrown.getCause() instanceof IllegalArgumentException);
        assertEquals(Arrays.asList("enter0", "exit2"), records);
        // a template without entry code is inlined at the exits alone
        records.clear();
        // A new define call goes through a new class loader, so this copy of Target carries only
        // the ExitTiming template.
        Method exitOnly = define(Target.class, ordinals(ExitTiming.class), null, null).getMethod("twice", int.class);
        assertEquals(6, exitOnly.invoke(null, 3));
        assertEquals(Arrays.asList("exit1"), records);
    }

    @Test
    void hotspotTemplateStopsAtItsBlankPropertyNames() throws Exception {
        // Loading the same template name twice gives the same instance, so the cache holds one
        // TemplateClass per name.
        TemplateClass template = TemplateCache.getInstance().loadTemplate(HotspotInlineTransformerTemplate.class.getName());
        assertSame(template, TemplateCache.getInstance().loadTemplate(HotspotInlineTransformerTemplate.class.getName()));
        assertEquals(Type.INT_TYPE, template.getProperty("stackPtr").getType());
        // the blank getter prefix makes every static method a property, the template methods too (E8)
        assertEquals(Type.VOID_TYPE, template.getProperty("hodEntryTemplate").getType());

        HotspotTemplateInstrumenter instrumenter = new HotspotTemplateInstrumenter(null);
        ClassContext context = new ClassContext(Target.class.getClassLoader(), Type.getInternalName(Target.class));
        InstrumentationPoint point = new InstrumentationPoint(new RuleSet(), HotspotInlineTransformerTemplate.class);
        InlineMethodInfo matched = new InlineMethodInfo(Collections.singleton(point), null);
        // A visit with a matched instrumentation point is what sets isTransformed.
        instrumenter.onMethodVisit(Type.getInternalName(Target.class), "twice", "(I)I", Opcodes.ACC_STATIC, matched, context, log);
        assertTrue(instrumenter.isTransformed());
        // At entry, the value for parameter 0 is the directory's hotspot index for Target.twice.
        assertEquals(Integer.valueOf(HotspotDirectory.getHotspotMethodIndex(Target.class.getName(), "twice")),
                instrumenter.getTemplateValue(0, null, TemplateMethod.MethodType.methodEntry, Type.INT_TYPE));
        // the entry's method index, which names the call in the record, is the method's too
        assertEquals(Target.class.getName() + ".twice", HotspotDirectory.getMethodName(
                (Integer) instrumenter.getTemplateValue(1, null, TemplateMethod.MethodType.methodEntry, Type.INT_TYPE)));
        // The test expects inlining this template into twice to end in an AssertionError.
        assertThrows(AssertionError.class, () -> define(Target.class, instrumenter, matched, context));
        // a later method no rule matched is not left marked as transformed
        instrumenter.onMethodVisit(Type.getInternalName(Target.class), "other", "()V", Opcodes.ACC_STATIC,
                new InlineMethodInfo(Collections.<InstrumentationPoint>emptySet(), null), context, log);
        assertFalse(instrumenter.isTransformed());
    }

    /** Reads the class, inlines the instrumenter's template into its method "twice" and defines the result. */
    private static Class<?> define(Class<?> type, InlineTemplateBase instrumenter, InlineMethodInfo info,
            ClassContext context) throws Exception {
        // COMPUTE_FRAMES makes ASM rebuild the stack map frames after the inlined code has changed
        // the method body.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        new ClassReader(TestEngine.bytesOf(type)).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                // Every other method, the constructor included, passes through unchanged.
                if (!name.equals("twice")) {
                    return mv;
                }
                // onMethodVisit runs first, so the instrumenter has the method's owner, name,
                // descriptor, access and match data before inline wraps the writer's visitor.
                instrumenter.onMethodVisit(Type.getInternalName(type), name, desc, access, info, context, log);
                return instrumenter.inline(mv);
            }
        }, ClassReader.EXPAND_FRAMES);
        byte[] transformed = writer.toByteArray();
        // Only Target's name is defined from the new bytes, and every other name goes to the
        // parent, so the inlined code calls the same HotspotTimingTest.record and fills the same
        // records list that the test reads.
        return new ClassLoader(type.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals(type.getName()) ? defineClass(name, transformed, 0, transformed.length)
                        : super.loadClass(name, resolve);
            }
        }.loadClass(type.getName());
    }
}
