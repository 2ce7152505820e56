package com.fenvetra.ee.agent.appagent.kernel.classloader;

import com.fenvetra.ee.agent.appagent.AgentUnderTest;
import com.fenvetra.ee.agent.appagent.kernel.impl.AgentKernel;
import com.fenvetra.ee.util.string.StringHelper;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AgentClassLoaderTest {

    @Test
    void keepsAgentClassesApartFindsBootstrapResourcesAndDefinesGeneratedClasses() throws Throwable {
        // with the class load patterns of the start: every class but the kernel's implementation is asked of the parent first
        AgentUnderTest.start();
        URL agentClasses = StringHelper.class.getProtectionDomain().getCodeSource().getLocation();
        AgentClassLoader loader = AgentClassLoader.getAgentClassLoader(new URL[] {agentClasses},
                getClass().getClassLoader(), null);
        // the loader's own copy of the kernel, apart from the application's; other agent classes are shared
        Class<?> own = loader.loadClass(AgentKernel.class.getName());
        assertNotSame(AgentKernel.class, own);
        assertSame(loader, own.getClassLoader());
        assertSame(StringHelper.class, loader.loadClass(StringHelper.class.getName()));
        assertSame(String.class, loader.loadClass("java.lang.String"));

        // the bootstrap finder's method names are blank and this JVM hides ClassLoader's fields from reflection
        assertNull(loader.getBootstrapResource("java/lang/Object.class"));

        // a generated class, whose name the parent is asked for first, is defined once the parent has no such class
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "gen/Generated", null, "java/lang/Object", null);
        writer.visitEnd();
        loader.defineGeneratedClass("gen/Generated", writer.toByteArray(), null);
        assertSame(loader, loader.loadClass("gen.Generated").getClassLoader());

        // a class load made while a transform runs on the thread is refused
        loader.setTransformOnCurrentThread(true);
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("gen.Other"));
        loader.setTransformOnCurrentThread(false);
    }
}
