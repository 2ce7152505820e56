/*
 * Declares a sequence of string tokens that callers test for more, take one at a time, and count.
 */
package com.fenvetra.ee.util.spi;

public interface TokenIterator {

    boolean hasMoreTokens();

    String nextToken();

    int countTokens();
}
