/*
 * Reads a class file's header through ASM's visitor callbacks and turns it into a ClassDescriptor.
 * The constructor drives the whole read: the reader calls visit for the name, modifiers and
 * supertypes, then visitField and visitMethod for each member, which go into one list. Code, debug
 * data and frames are skipped, since only signatures are kept. A failed read leaves name null,
 * which createDescriptor treats as no class.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The header of a class file (name, modifiers, supertypes, members), read from a stream that it closes. When
 * the stream cannot be read or parsed, it describes nothing and {@link #createDescriptor()} gives null.
 */
class ClassFileData extends ClassVisitor {

    private final ClassLoader loader;
    private final List<ClassMember> members = new ArrayList<ClassMember>();
    private String name;
    private String superName;
    private String[] interfaces;
    private int access;

    ClassFileData(ClassLoader loader, InputStream stream) {
        super(Opcodes.ASM9);
        this.loader = loader;
        try {
            try {
                new ClassReader(stream).accept(this, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            } finally {
                // Closing in the inner finally releases the stream whether the parse succeeds or
                // throws. An IOException from close is caught by the outer handler.
                stream.close();
            }
        } catch (IOException | RuntimeException e) {
            // Clears any name that visit may already have set, so a partly read file yields null
            // rather than a descriptor with missing members.
            name = null;
            ClassInfoCache.logger.debug(e.toString(), e);
        }
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.access = access;
        this.name = name;
        this.superName = superName;
        this.interfaces = interfaces;
    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        members.add(new ClassMember(name, descriptor));
        // Returning null tells ASM not to visit the member's contents.
        return null;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        members.add(new ClassMember(name, descriptor));
        return null;
    }

    ClassDescriptor createDescriptor() {
        return name == null ? null : new ClassDescriptor(name, superName, interfaces, access, members, loader);
    }
}
