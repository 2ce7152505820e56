package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import java.io.ByteArrayInputStream;

/** A class known only by the bytes of its class file, as a transformer receives it before the class is defined. */
class ByteArrayClassRequest extends ClassRequest {

    private final byte[] bytes;

    ByteArrayClassRequest(String className, byte[] bytes, ClassLoader loader) {
        super(className, loader);
        this.bytes = bytes;
    }

    ClassDescriptor createDescriptor() {
        return new ClassFileData(loader, new ByteArrayInputStream(bytes)).createDescriptor();
    }
}
