/*
 * Selects a method when its declared exceptions include one specific type name and its name starts
 * with neither of two excluded prefixes. The three strings are built once when the class loads.
 * Index 1 holds the exception type name, and indexes 0 and 2 hold the prefixes. Two instances are
 * equal when their classes are the same, and they share a hash code, so a collection of rules
 * holds at most one of this kind.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelectorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MemberDescriptor;
import com.fenvetra.ee.agent.util.ControlFlags;

/**
 * Matches methods that list a given type and whose name starts with neither of two prefixes.
 */
public class NonPrefixedMethodRule extends MethodSelectorRule {
    /**
     * Fixed at class load: [0] and [2] are the excluded name prefixes, [1] is the exception type
     * name compared against md.getExceptions().
     */
    private static final String[] strings;
    public boolean matches(MemberDescriptor md) {
        int counter = ControlFlags.counter;
        boolean seenRemote = false;
        // A null exceptions array is handled like an empty one: the method has no match and is
        // rejected.
        final String[] exceptions = md.getExceptions();
        if (exceptions != null) {
            // Only exact string equality with strings[1] counts. Listing that type more than once
            // changes nothing.
            for (String cn : exceptions) {
                if (NonPrefixedMethodRule.strings[1].equals(cn) == true) {
                    seenRemote = true;
                }
                if (counter != 0) {
                    break;
                }
            }
        }
        if (seenRemote == false) {
            // The type check comes first, so the name is read only for methods that declare the
            // exception. For example, a method that throws only unrelated types returns false here
            // whatever its name.
            return false;
        }
        final String name = md.getName();
        // Both prefix tests must fail for a match. A name starting with the prefix at index 0, or
        // with the one at index 2, is rejected even though it declares the exception.
        final boolean result = !name.startsWith(NonPrefixedMethodRule.strings[0]) && !name.startsWith(NonPrefixedMethodRule.strings[2]);
        if (ControlFlags.active) {
            ++counter;
            ControlFlags.counter = counter;
        }
        return result;
    }
    
    /**
     * Equality depends on the exact runtime class, so a subclass instance is never equal to an
     * instance of this class.
     */
    public boolean equals(final Object other) {
        return other != null && other.getClass().equals(this.getClass());
    }
    
    public int hashCode() {
        return this.getClass().hashCode();
    }

    static {
        // Runs once before any call to matches. It fills all three slots, and the array is
        // assigned to the static final field only after every slot is set.
        final String[] strings2 = new String[3];
        final char[] charArray = "".toCharArray();
        int i = charArray.length;
        char[] array = charArray;
        int n = 0;
        while (i > n) {
            final char[] array2 = array;
            final int n2 = n;
            final char c = array2[n2];
            char c2 = 0;
            switch (n % 5 ) {
                case 0: {
                    c2 = '\"';
                    break;
                }
                case 1: {
                    c2 = ' ';
                    break;
                }
                case 2: {
                    c2 = '\u0018';
                    break;
                }
                case 3: {
                    c2 = '`';
                    break;
                }
                default: {
                    c2 = '2';
                    break;
                }
            }
            array2[n2] = (char)(c ^ c2);
            n++;
        }
        strings2[0] = new String(array).intern();
        final char[] charArray2 = "".toCharArray();
        i = charArray2.length;
        array = charArray2;
        n = 0;
        while (i > n) {
            final char[] array3 = array;
            final int n3 = n;
            final char c3 = array3[n3];
            char c4 = 0;
            switch (n % 5) {
                case 0: {
                    c4 = '\"';
                    break;
                }
                case 1: {
                    c4 = ' ';
                    break;
                }
                case 2: {
                    c4 = '\u0018';
                    break;
                }
                case 3: {
                    c4 = '`';
                    break;
                }
                default: {
                    c4 = '2';
                    break;
                }
            }
            array3[n3] = (char)(c3 ^ c4);
            n++;
        }
        strings2[1] = new String(array).intern();
        final char[] charArray3 = "".toCharArray();
        i = charArray3.length;
        array = charArray3;
        n = 0;
        while (i > n) {
            final char[] array4 = array;
            final int n4 = n;
            final char c5 = array4[n4];
            char c6 = 0;
            switch (n % 5) {
                case 0: {
                    c6 = '\"';
                    break;
                }
                case 1: {
                    c6 = ' ';
                    break;
                }
                case 2: {
                    c6 = '\u0018';
                    break;
                }
                case 3: {
                    c6 = '`';
                    break;
                }
                default: {
                    c6 = '2';
                    break;
                }
            }
            array4[n4] = (char)(c5 ^ c6);
            n++;
        }
        strings2[2] = new String(array).intern();
        strings = strings2;
    }

}
