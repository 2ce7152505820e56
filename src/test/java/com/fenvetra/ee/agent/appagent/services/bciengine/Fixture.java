package com.fenvetra.ee.agent.appagent.services.bciengine;

/** A class the test configuration instruments when it loads (see AgentUnderTest). */
public class Fixture {

    public long work(int n) {
        return (long) n * n;
    }

    public void fail() {
        throw new IllegalStateException("planned");
    }

    public int idle() {
        return 42;
    }

    /** A transaction that calls two timed methods, the second far costlier than the first (on the CPU too). */
    public void handle() {
        cheap();
        costly();
    }

    public void cheap() {
        spin(20);
    }

    public void costly() {
        spin(120);
    }

    private static void spin(long millis) {
        for (long end = System.nanoTime() + millis * 1000000; System.nanoTime() < end; ) {
        }
    }

    public int count() {
        return 1;
    }
}
