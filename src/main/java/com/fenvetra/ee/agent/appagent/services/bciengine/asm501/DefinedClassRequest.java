/*
 * Builds a descriptor from parts the caller already has, with no file read and no reflection.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import java.util.Collection;

/** A class given by its parts, its supertypes named in internal form. */
class DefinedClassRequest extends ClassRequest {

    private final String superName;
    private final String[] interfaceNames;
    private final int access;
    private final Collection<ClassMember> members;

    DefinedClassRequest(String className, String superName, String[] interfaceNames, int access,
            Collection<ClassMember> members, ClassLoader loader) {
        super(className, loader);
        this.superName = superName;
        this.interfaceNames = interfaceNames;
        this.access = access;
        this.members = members;
    }

    ClassDescriptor createDescriptor() {
        // Only the class name is converted to slash form by ClassRequest. superName and
        // interfaceNames pass through unchanged, so the caller must give them in internal form. A
        // null interface array or member collection becomes empty in ClassDescriptor.
        return new ClassDescriptor(getClassName(), superName, interfaceNames, access, members, loader);
    }
}
