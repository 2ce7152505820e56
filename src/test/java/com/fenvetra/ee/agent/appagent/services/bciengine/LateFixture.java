package com.fenvetra.ee.agent.appagent.services.bciengine;

/** Classes loaded before any point names them, then retransformed (RetransformTest). */
public class LateFixture {

    public int run() {
        return 1;
    }

    public static class ByName {
        public int run() {
            return 2;
        }
    }

    public static class Deferred {
        public int run() {
            return 3;
        }
    }
}
