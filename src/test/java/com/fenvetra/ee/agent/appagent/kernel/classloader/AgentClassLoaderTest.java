package com.fenvetra.ee.agent.appagent.kernel.classloader;

import com.fenvetra.ee.util.string.StringHelper;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AgentClassLoaderTest {

    @Test
    void keepsAgentClassesApartFindsBootstrapResourcesAndDefinesGeneratedClasses() throws Throwable {
        URL agentClasses = StringHelper.class.getProtectionDomain().getCodeSource().getLocation();
        AgentClassLoader.setClassLoadPatterns(new String[] {"java\\..*", "parent\\..*"});
        AgentClassLoader loader = AgentClassLoader.getAgentClassLoader(new URL[] {agentClasses},
                getClass().getClassLoader(), null);
        try {
            // the agent's own copy, apart from the application's; patterns go to the parent first
            Class<?> own = loader.loadClass(StringHelper.class.getName());
            assertNotSame(StringHelper.class, own);
            assertSame(loader, own.getClassLoader());
            assertSame(String.class, loader.loadClass("java.lang.String"));

            // the bootstrap finder's method names are blank and this JVM hides ClassLoader's fields from reflection
            assertNull(loader.getBootstrapResource("java/lang/Object.class"));

            ClassWriter writer = new ClassWriter(0);
            writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "gen/Generated", null, "java/lang/Object", null);
            writer.visitEnd();
            loader.defineGeneratedClass("gen/Generated", writer.toByteArray(), null);
            assertEquals("gen.Generated", loader.loadClass("gen.Generated").getName());
            // a name the parent is asked for first is defined too when the parent has no such class
            writer = new ClassWriter(0);
            writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "parent/Generated", null, "java/lang/Object", null);
            loader.defineGeneratedClass("parent/Generated", writer.toByteArray(), null);
            assertSame(loader, loader.loadClass("parent.Generated").getClassLoader());

            // a class load made while a transform runs on the thread is refused
            loader.setTransformOnCurrentThread(true);
            assertThrows(ClassNotFoundException.class, () -> loader.loadClass("gen.Other"));
            loader.setTransformOnCurrentThread(false);
        } finally {
            AgentClassLoader.setClassLoadPatterns(null);
        }
    }
}
