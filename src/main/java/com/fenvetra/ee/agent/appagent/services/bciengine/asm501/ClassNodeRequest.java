/*
 * Describes a class that is already parsed into a ClassNode. It copies the node's fields and then
 * its methods into ClassMembers, and passes them on with the node's name, superclass, interfaces
 * and access flags.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

import java.util.ArrayList;
import java.util.List;

/** A class already parsed into an ASM class node. */
class ClassNodeRequest extends ClassRequest {

    private final ClassNode node;

    ClassNodeRequest(ClassNode node, ClassLoader loader) {
        super(node.name, loader);
        this.node = node;
    }

    ClassDescriptor createDescriptor() {
        List<ClassMember> members = new ArrayList<ClassMember>();
        for (FieldNode field : node.fields) {
            members.add(new ClassMember(field.name, field.desc));
        }
        for (MethodNode method : node.methods) {
            members.add(new ClassMember(method.name, method.desc));
        }
        // node.interfaces holds internal names, which the descriptor resolves through the cache
        // only when they are first asked for.
        return new ClassDescriptor(node.name, node.superName, node.interfaces.toArray(new String[0]), node.access,
                members, loader);
    }
}
