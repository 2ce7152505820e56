/*
 * A ConcurrentHashMap under its own name that adds no behaviour.
 */
package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.ConcurrentHashMap;

public class CompatConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
    private static final long serialVersionUID = 1L;
}
