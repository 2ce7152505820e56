package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciClassInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * What {@link ClassInfoCache} knows of a class without loading it: its name (internal form), modifiers,
 * supertypes by name and members. Supertypes are looked up in the cache when first asked for; a placeholder
 * stands for a class that could not be found. The loader is held weakly: once it is gone the descriptor is stale.
 */
public class ClassDescriptor implements BciClassInfo {

    private final String name;
    private final String superName;
    private final String[] interfaceNames;
    private final int access;
    private final Collection<ClassMember> members;
    private final WeakReference<ClassLoader> loader;
    private boolean placeholder;
    private volatile ClassDescriptor superClass;
    private volatile ClassDescriptor[] interfaces;

    public ClassDescriptor(String name, String superName, String[] interfaceNames, int access,
            Collection<ClassMember> members, ClassLoader loader) {
        this.name = name;
        this.superName = superName;
        this.interfaceNames = interfaceNames == null ? new String[0] : interfaceNames;
        this.access = access;
        this.members = members == null ? Collections.<ClassMember>emptyList() : members;
        this.loader = loader == null ? null : new WeakReference<ClassLoader>(loader);
    }

    public String getName() {
        return name;
    }

    public ClassLoader getClassLoader() {
        return loader == null ? null : loader.get();
    }

    /** True once the loader the class was described for has been collected. */
    public boolean isStale() {
        return loader != null && loader.get() == null;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    /** True for the placeholder of a class that could not be found. */
    public boolean isUnresolved() {
        return placeholder;
    }

    public boolean isInterface() {
        return (access & Opcodes.ACC_INTERFACE) != 0;
    }

    public Type getType() {
        return Type.getObjectType(name);
    }

    /** The superclass, or null for java/lang/Object, interfaces' missing names and classes not found. */
    public BciClassInfo getSuperClass() {
        if (superClass == null) {
            superClass = resolve(superName);
        }
        return superClass;
    }

    /** The interfaces that could be found. */
    public ClassDescriptor[] getInterfaces() {
        if (interfaces == null) {
            List<ClassDescriptor> found = new ArrayList<ClassDescriptor>();
            for (String interfaceName : interfaceNames) {
                ClassDescriptor descriptor = resolve(interfaceName);
                if (descriptor != null) {
                    found.add(descriptor);
                }
            }
            interfaces = found.toArray(new ClassDescriptor[found.size()]);
        }
        return interfaces;
    }

    private ClassDescriptor resolve(String typeName) {
        return typeName == null || typeName.isEmpty() ? null : resolve(Type.getObjectType(typeName));
    }

    private ClassDescriptor resolve(Type type) {
        ClassInfoCache cache = ClassInfoCache.getInstance();
        ClassDescriptor descriptor = cache == null ? null : cache.getDescriptor(type, getClassLoader());
        return descriptor == null || descriptor.isUnresolved() ? null : descriptor;
    }

    /**
     * Whether a value of the other class can be assigned to this one: the other is this class or has it among its
     * supertypes; arrays of references are assignable when their element types are.
     */
    public boolean isAssignableFrom(ClassDescriptor other) {
        if (name.equals(other.name)) {
            return true;
        }
        if (name.startsWith("[") && other.name.startsWith("[")) {
            ClassDescriptor element = resolve(Type.getType(name.substring(1)));
            ClassDescriptor otherElement = resolve(Type.getType(other.name.substring(1)));
            return element != null && otherElement != null && element.isAssignableFrom(otherElement);
        }
        ClassDescriptor superDescriptor = (ClassDescriptor) other.getSuperClass();
        if (superDescriptor != null && isAssignableFrom(superDescriptor)) {
            return true;
        }
        for (ClassDescriptor implemented : other.getInterfaces()) {
            if (isAssignableFrom(implemented)) {
                return true;
            }
        }
        return false;
    }

    public Collection<String> getMethodNames() {
        return memberTexts(true, false);
    }

    public Collection<String> getFieldNames() {
        return memberTexts(false, false);
    }

    public Collection<String> getMethodDescriptors() {
        return memberTexts(true, true);
    }

    private Collection<String> memberTexts(boolean methods, boolean descriptors) {
        List<String> texts = new ArrayList<String>();
        for (ClassMember member : members) {
            if (member.isMethod() == methods) {
                texts.add(descriptors ? member.getDescriptor() : member.getName());
            }
        }
        return texts;
    }

    public String describe() {
        return name + " extends " + superName + " implements " + String.join(",", interfaceNames)
                + (placeholder ? " (not found)" : "") + " in " + getClassLoader();
    }

    @Override
    public String toString() {
        return describe();
    }
}
