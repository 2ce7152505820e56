/*
 * Method-selector rule that accepts a member only when it is public and declares the exception
 * whose name is held in strings. The static initializer builds that name once, when the class
 * loads, by XOR-ing each char with a key that repeats every five positions. Instances have no
 * state of their own, so any two instances of exactly this class are equal and hash alike.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelectorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MemberDescriptor;
import com.fenvetra.ee.agent.util.ControlFlags;

import java.lang.reflect.Modifier;

/**
 * Matches public methods that declare a given exception type.
 */
public class PublicThrowingMethodRule extends MethodSelectorRule {
    
    /**
     * Exception name the rule looks for; it is assigned once by the static block and interned.
     */
    private static final String strings;

    /**
     * Returns false at once for a non-public member. Otherwise it compares each declared exception
     * name with strings, and returns false when getExceptions gives null or nothing matches.
     */
    public boolean matches(final MemberDescriptor md) {
        int counter = ControlFlags.counter;
        final int modifiers = md.getModifiers();

        if (Modifier.isPublic(modifiers) == false) {
            return false;
        }

        final String[] exceptions = md.getExceptions();
        if (exceptions != null) {
            for (final String name : exceptions) {
                if (PublicThrowingMethodRule.strings.equals(name) == true) {
                    return true;
                }

                // When ControlFlags.counter is nonzero, the scan stops after the first name that
                // does not match, so only the first declared exception is tested. At the default
                // of 0, every declared exception is tested.
                if (counter != 0) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Equality by class alone: an instance of a subclass is not equal to an instance of this
     * class.
     */
    @Override
    public boolean equals(
            final Object obj )
    {
        return obj !=null && obj.getClass().equals(this.getClass());
    }

    /**
     * Kept consistent with equals: every instance returns the hash of its class.
     */
    @Override
    public int hashCode(){
        return this.getClass().hashCode();
    }
    
    static {
        final char[] charArray = "".toCharArray();
        int i = charArray.length;
        char[] array = charArray;
        int n = 0;
        while (i > n) {
            final char[] array2 = array;
            final int n2 = n;
            final char c = array2[n2];
            char c2 = 0;
            // The key cycles with period five: char 0 and char 5 both use 'y', and char 7 uses key
            // slot 2.
            switch (n % 5 ) {
                case 0: {
                    c2 = 'y';
                    break;
                }
                case 1: {
                    c2 = 'd';
                    break;
                }
                case 2: {
                    c2 = '\u0014';
                    break;
                }
                case 3: {
                    c2 = 'R';
                    break;
                }
                default: {
                    c2 = 'u';
                    break;
                }
            }
            array2[n2] = (char)(c ^ c2);
            n++;
        }
        strings = new String(array).intern();
    }
}
