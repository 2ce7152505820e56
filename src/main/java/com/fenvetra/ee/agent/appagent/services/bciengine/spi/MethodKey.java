/*
 * An immutable key that identifies a method by its name together with its descriptor.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** A method by name and descriptor. */
public class MethodKey {

    private final String name;
    private final String descriptor;

    public MethodKey(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public boolean equals(Object o) {
        if (!(o instanceof MethodKey)) {
            return false;
        }
        MethodKey other = (MethodKey) o;
        // Both parts must be equal, so overloads with different descriptors stay distinct. A null
        // part throws here and in hashCode.
        return name.equals(other.name) && descriptor.equals(other.descriptor);
    }

    public int hashCode() {
        return 31 * name.hashCode() + descriptor.hashCode();
    }

    public String toString() {
        // Name and descriptor are joined directly: run and ()V give run()V.
        return name + descriptor;
    }
}
