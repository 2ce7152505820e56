package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.hotspot;

import java.util.concurrent.atomic.AtomicInteger;

/** Numbers the methods transformed for hotspot timing. */
class HotspotTransformIds {

    private static final AtomicInteger lastId = new AtomicInteger();

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
