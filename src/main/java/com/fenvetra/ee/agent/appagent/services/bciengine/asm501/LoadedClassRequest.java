/*
 * Describes a loaded class for the cache, preferring its class-file bytes and otherwise reflecting
 * on it. With bytes, ClassFileData parses them, and a parse failure gives null. Without bytes, the
 * interfaces, superclass, modifiers and declared fields and methods are read from the Class object
 * and turned into internal names and descriptors.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.Type;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** A loaded class: described from its bytes when given, else by reflection. */
class LoadedClassRequest extends ClassRequest {

    private final Class<?> clazz;
    private final byte[] bytes;

    LoadedClassRequest(Class<?> clazz) {
        this(clazz, null);
    }

    LoadedClassRequest(Class<?> clazz, byte[] bytes) {
        // The name and loader come from the class itself; a class from the bootstrap loader gets a
        // null loader.
        super(Type.getInternalName(clazz), clazz.getClassLoader());
        this.clazz = clazz;
        this.bytes = bytes;
    }

    ClassDescriptor createDescriptor() {
        if (bytes != null) {
            return new ClassFileData(loader, new ByteArrayInputStream(bytes)).createDescriptor();
        }
        Class<?>[] implemented = clazz.getInterfaces();
        String[] interfaceNames = new String[implemented.length];
        for (int i = 0; i < implemented.length; i++) {
            interfaceNames[i] = Type.getInternalName(implemented[i]);
        }
        Class<?> superClass = clazz.getSuperclass();
        // Reflection gives an interface no superclass, while its class file names
        // java/lang/Object. This step makes both paths give the same superclass.
        if (superClass == null && clazz.isInterface()) {
            superClass = Object.class;
        }
        List<ClassMember> members = new ArrayList<ClassMember>();
        try {
            for (Field field : clazz.getDeclaredFields()) {
                members.add(new ClassMember(field.getName(), Type.getDescriptor(field.getType())));
            }
            for (Method method : clazz.getDeclaredMethods()) {
                members.add(new ClassMember(method.getName(), Type.getMethodDescriptor(method)));
            }
        } catch (LinkageError e) {
            // a member's type cannot be resolved: the class is described without members
            members.clear();
        }
        // java.lang.Object and primitive types have no superclass, so they get a null superName.
        return new ClassDescriptor(getClassName(), superClass == null ? null : Type.getInternalName(superClass),
                interfaceNames, clazz.getModifiers(), members, loader);
    }
}
