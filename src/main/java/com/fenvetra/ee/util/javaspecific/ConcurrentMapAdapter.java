/*
 * The same concurrent map one subclass further down, still adding nothing.
 */
package com.fenvetra.ee.util.javaspecific;

public class ConcurrentMapAdapter<K, V> extends CompatConcurrentHashMap<K, V> {
    private static final long serialVersionUID = 1L;
}
