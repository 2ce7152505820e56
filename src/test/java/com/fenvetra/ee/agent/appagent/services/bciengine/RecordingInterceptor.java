/*
 * Test interceptor that appends one string to the shared EVENTS list at each method entry and
 * exit; tests clear the list and compare it with an expected sequence.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records each call it intercepts; the test configuration binds it to Fixture's methods. */
public class RecordingInterceptor extends AMethodInterceptor {

    /**
     * Copy-on-write, so instrumented code on any thread can add while a test reads or iterates.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

    public void onMethodBegin(MethodExecutionEnvironment env) {
        // Walks the current call stack for any frame named doPrivileged, which tells
        // InterceptionTest whether the delegator entered through a privileged action.
        boolean privileged = StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getMethodName().equals("doPrivileged")));
        EVENTS.add((privileged ? "privileged " : "") + "begin " + env.getMethodName() + java.util.Arrays.toString(env.getParams()));
    }

    public void onMethodEnd(MethodExecutionEnvironment env) {
        EVENTS.add("end " + env.getMethodName() + " " + env.getReturnValue() + " " + env.getException());
    }

    public String getName() {
        return "recording";
    }

    public String getDescription() {
        return "records calls";
    }
}
