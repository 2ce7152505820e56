package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.Collection;

/** What the engine knows of a class without loading it: its name, supertypes and members. */
public interface BciClassInfo {

    String describe();

    /** The class name in internal form ({@code a/b/C}). */
    String getName();

    /** The superclass, or null at the root of the hierarchy or when it is not known. */
    BciClassInfo getSuperClass();

    BciClassInfo[] getInterfaces();

    Collection<String> getMethodNames();

    Collection<String> getFieldNames();

    Collection<String> getMethodDescriptors();
}
