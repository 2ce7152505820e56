/*
 * Records per-thread timing for instrumented method calls into the thread's BootHotspotData
 * record. methodStart pushes a new MethodFrame onto a thread-local stack, makes it the current
 * top, and runs methodEntryTemplate. That template copies the record's fields into the frame and
 * writes a three-slot run-data entry: method index, start offset, and an end offset that the exit
 * may fill in. methodEnd runs methodExitTemplate against the same frame and then pops it. Every
 * private accessor goes through refToCurrentTopOfStack, so an entry and its exit must run on the
 * same thread in matched pairs.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.hotspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.boot.hotspot.INonBootThreadCPUGetter;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template.TemplateMethod;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template.TemplateMethodAnnotation;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.Stack;

public class HotspotInlineTransformerTemplate implements IInlineInterceptor, DoNotObfuscate {

    public HotspotInlineTransformerTemplate() {
    }

    /**
     * Each accessor works on the current thread's top frame; setters do nothing, and getters
     * return null, 0 or false, when methodStart has not set a frame.
     */
    private static void setBootHotspotData(final BootHotspotData data) {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) top.bootHotspotData = data;
    }

    private static void setStackPtr(final int stackPtr) {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) top.stackPtr = stackPtr;
    }

    private static void setStack(final short[] stack) {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) top.stack = stack;
    }

    private static void setRunData(final int[] runData) {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) top.runData = runData;
    }

    private static BootHotspotData getBootHotspotData() {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) return top.bootHotspotData;
        return null;
    }

    private static void setStartTime(final int startTime) {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) top.startTime = startTime;
    }

    private static void setTxnStartTime(final long txnStartTime) {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) top.txnStartTime = txnStartTime;
    }

    private static void setCpuGetter(final INonBootThreadCPUGetter cpuGetter) {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) top.cpuGetter = cpuGetter;
    }

    private static void setCollectCPU(final boolean collectCPU) {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) top.collectCPU = collectCPU;
    }

    private static int getStackPtr() {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) return top.stackPtr;
        return 0;
    }

    private static short[] getStack() {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) return top.stack;
        return null;
    }

    private static int[] getRunData() {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) return top.runData;
        return null;
    }

    private static int getStartTime() {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) return top.startTime;
        return 0;
    }

    private static long getTxnStartTime() {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) return top.txnStartTime;
        return 0;
    }

    private static INonBootThreadCPUGetter getCpuGetter() {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) return top.cpuGetter;
        return null;
    }

    private static boolean getCollectCPU() {
        final MethodFrame top = refToCurrentTopOfStack.get();
        if (top != null) return top.collectCPU;
        return false;
    }

    /**
     * This is the frame that every accessor reads and writes; methodEnd moves it to the frame
     * below after a pop, or to null when the stack empties.
     */
    public static final ThreadLocal<MethodFrame> refToCurrentTopOfStack = new ThreadLocal<MethodFrame>();
    /**
     * Holds one frame per call that entered methodStart and has not yet reached methodEnd, so
     * nested instrumented calls each keep their own copy of the timing state.
     */
    public static final ThreadLocal<Stack<MethodFrame>> refToStack = new ThreadLocal<Stack<MethodFrame>>();

    @TemplateMethodAnnotation(types = TemplateMethod.MethodType.methodEntry)
    private static /*Provided by TemplateInstrumenter*/ void methodEntryTemplate(/*providedRef*/ int exitArrayIndex, /*providedRef*/ int methodIndex) {
        boolean flag = AgentFlags.flag;
        // If no CPU getter is published, nothing is recorded and the frame keeps a null record, so
        // the matching exit returns at once.
        setCpuGetter(BootHotspotData.threadCPUGetter);
        if (getCpuGetter() == null) {
            return;
        }
        BootHotspotData[] hotspots = BootHotspotData.hotspots;
        try {
            final Thread currentThread = Thread.currentThread();
            BootHotspotData bootHotspotData;
            final long id = currentThread.getId();
            // Thread ids below the array length index the shared hotspots array directly; larger
            // ids fall back to the thread-local lookup.
            if (id < hotspots.length) {
                bootHotspotData = hotspots[(int) id];
                if (flag) {
                    bootHotspotData = (BootHotspotData) BootHotspotData.hotspotThreadLocal.get();
                }
            } else {
                bootHotspotData = (BootHotspotData) BootHotspotData.hotspotThreadLocal.get();
            }
            // With no record, or with a stack already at maxDepth, setBootHotspotData is never
            // reached, so the exit is skipped too and pushes and pops stay balanced.
            if (bootHotspotData == null || bootHotspotData.stackPtr >= BootHotspotData.maxDepth) {
                return;
            }

            setTxnStartTime(bootHotspotData.txnStartTime);
            // A non-positive transaction start, or a record already marked corrupted, stops this
            // entry before anything is written.
            if (getTxnStartTime() <= 0 || bootHotspotData.corrupted) {
                return;
            }
            setCollectCPU(bootHotspotData.collectCPU);
            setStackPtr(bootHotspotData.stackPtr);
            // dataPtr is the next free slot in runData, and each entry uses three ints starting
            // there.
            final short currentRunPtr = bootHotspotData.dataPtr; //dataPtr
            setRunData(bootHotspotData.runData);
            setStack(bootHotspotData.stack);
            // The exit-point flag is stored per stack depth in isExitPoint, next to the stack
            // entry.
            boolean isExitArray = HotspotDirectory.isExitArray[exitArrayIndex];
            // a failed record still counts the call below
            recordEntry:
            try {
                // The clock is the current thread's CPU time when collectCPU is set, and the
                // shared BootHotspotData.currentTime otherwise.
                if (getCollectCPU()) {
                    bootHotspotData.mostRecentTime = getCpuGetter().getCPUTimeForCurrentThread();
                    if (flag) {
                        bootHotspotData.mostRecentTime = BootHotspotData.currentTime;
                    }
                } else {
                    bootHotspotData.mostRecentTime = BootHotspotData.currentTime;
                }
                // The start is kept as an int offset from the transaction start; for example,
                // mostRecentTime 1500 and txnStartTime 1000 give 500.
                setStartTime((int) (bootHotspotData.mostRecentTime - getTxnStartTime()));
                getRunData()[currentRunPtr + 1] = getStartTime();
                getRunData()[currentRunPtr] = methodIndex;
                // The stack slot at the current depth remembers where this call's run data begins,
                // so the exit can find it.
                getStack()[getStackPtr()] = currentRunPtr; //stack
                bootHotspotData.isExitPoint[getStackPtr()] = isExitArray;
                // Moves past the three slots just written; for example, dataPtr 6 becomes 9.
                bootHotspotData.dataPtr = (short) (currentRunPtr + 3);
            } catch (ArrayIndexOutOfBoundsException e) {
                if (getStackPtr() < 0) {
                    bootHotspotData.corrupted = true;
                    if (flag) {
                        ;
                    } else {
                        break recordEntry;
                    }
                }
                if (getStackPtr() < getStack().length) {
                    getStack()[getStackPtr()] = -1 + 32768;
                    bootHotspotData.isExitPoint[getStackPtr()] = isExitArray;
                }
            }
            // The new depth is written back to the shared record so that a nested entry, and this
            // call's exit, see it.
            setStackPtr(getStackPtr() + 1);
            bootHotspotData.stackPtr = getStackPtr();
            bootHotspotData.callCount++;

            // The frame is bound to the record only at this point, which is what lets
            // methodExitTemplate act for this call.
            setBootHotspotData(bootHotspotData);
        } catch (Throwable t) {
            // Any other failure is reported with the first label.
            BootHotspotData.gotException(t, strings[0]);
        }
    }

    @TemplateMethodAnnotation(types = {TemplateMethod.MethodType.exceptionMethodExit, TemplateMethod.MethodType.normalMethodExit})
    private static /*Provided by TemplateInstrumenter*/ Object methodExitTemplate(/*providedRef*/ int exitArrayIndex) {
        boolean flag = AgentFlags.flag;
        // A frame whose entry returned early has no record, so there is nothing to undo.
        if (getBootHotspotData() == null) {
            return null;
        }
        try {
            // The depth is decremented first, so the stack slot read next belongs to the call that
            // is ending.
            setStackPtr(getStackPtr() - 1);
            getBootHotspotData().stackPtr = getStackPtr();
            // the high bit of a stack entry marks run data that must be kept
            boolean isFirstTime = getStack()[getStackPtr()] < 0;
            try {
                // A kept child makes its parent kept: ORing 0xffff8000 into the parent's slot and
                // casting to short sets the high bit, making it negative, so the parent's exit
                // also writes its end offset.
                if (isFirstTime && getStackPtr() > 0) {
                    getStack()[getStackPtr() - 1] = (short) (getStack()[getStackPtr() - 1] | 0xffff8000);
                }
                // Masking off the high bit recovers the run-data offset; for example, the short
                // 0x8009 (-32759) gives 9.
                short currentRunPtr = (short) (getStack()[getStackPtr()] & 0x7fff);
                if (getCollectCPU()) {
                    getBootHotspotData().mostRecentTime = getCpuGetter().getCPUTimeForCurrentThread();
                    if (flag) {
                        getBootHotspotData().mostRecentTime = BootHotspotData.currentTime;
                    }
                } else {
                    getBootHotspotData().mostRecentTime = BootHotspotData.currentTime;
                }
                // totalTime is the end offset from the transaction start, and time is this call's
                // duration; for example, 800 minus a start of 500 gives 300.
                int totalTime = (int) (getBootHotspotData().mostRecentTime - getTxnStartTime());
                int time = (int) (totalTime - getStartTime());
                // A negative duration marks the record corrupted, and when flag is false the exit
                // stops here with dataPtr unchanged.
                if (time < 0) {
                    getBootHotspotData().corrupted = true;
                    if (flag) {
                        ;
                    } else {
                        return null;
                    }
                }
                // A kept entry, or one lasting at least HOTSPOT_TRIM_THRESHOLD_MS, gets its end
                // offset; when flag is false it stays in runData because dataPtr is not moved
                // back.
                if (isFirstTime || time >= getBootHotspotData().HOTSPOT_TRIM_THRESHOLD_MS) {
                    getRunData()[currentRunPtr + 2] = totalTime;
                    if (flag) {
                        ;
                    } else {
                        return null;
                    }
                }
                // Otherwise the three slots are released for reuse, for example dataPtr 9 back to
                // 6; slots of any kept children would have marked this call kept instead.
                getBootHotspotData().dataPtr -= 3;
            } catch (ArrayIndexOutOfBoundsException e) {
                if (getStackPtr() < 0) {
                    getBootHotspotData().corrupted = true;
                }
                return null;
            }
        } catch (Throwable t) {
            // Any other failure is reported with the second label.
            BootHotspotData.gotException(t, strings[1]);
            return null;
        }
        return null;
    }

    /**
     * The frame is pushed before the entry template runs, so the template's setters fill this
     * call's frame. A numeric context supplies the exit-array index, and otherwise -1 is passed.
     * When AgentFlags.toggle is set, AgentFlags.flag is flipped after each entry.
     */
    public void methodStart(Object instance, String templateId, String methodName, Object args[], int methodIndex, Object context) {
        boolean flag = AgentFlags.flag;
        MethodFrame methodFrame = new MethodFrame(this);
        Stack<MethodFrame> stack = refToStack.get();
        if (stack == null) {
            stack = new Stack<MethodFrame>();
            refToStack.set(stack);
        }
        stack.push(methodFrame);
        refToCurrentTopOfStack.set(methodFrame);
        int exitIndex = -1;
        if (context instanceof Number) {
            exitIndex = ((Number) context).intValue();
        }
        methodEntryTemplate(exitIndex, methodIndex);
        if (AgentFlags.toggle) {
            AgentFlags.flag = !flag;
        }
    }

    /**
     * Does nothing when the thread has no pushed frame; the finally block pops the frame even when
     * the exit template throws, then resets the top to the frame below or to null.
     */
    public void methodEnd(Object instance, String templateId, String methodName, Object args[], Throwable throwable, Object returnValue, int exitIndex, Object context) {
        Stack<MethodFrame> stack = refToStack.get();
        if (stack != null && stack.size() > 0) {
            try {
                methodExitTemplate(exitIndex);
            } finally {
                stack.pop();
                refToCurrentTopOfStack.set(stack.size() > 0 ? stack.peek() : null);
            }
        }
    }

    /**
     * Labels passed to gotException: index 0 for entry failures and index 1 for exit failures.
     */
    private static final String[] strings = new String[]{decode(""), decode("")};

    // XOR-decodes an embedded string with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the character position modulo 5, and XOR with the same key
            // reverses itself.
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal labels share one String instance.
        return new String(chars).intern();
    }
}
