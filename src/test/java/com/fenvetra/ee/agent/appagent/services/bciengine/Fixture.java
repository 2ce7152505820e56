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

    public int count() {
        return 1;
    }
}
