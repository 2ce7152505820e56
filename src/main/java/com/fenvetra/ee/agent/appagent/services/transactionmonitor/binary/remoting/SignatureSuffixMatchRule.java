/*
 * Matches a method only when three checks pass in order: the class name ends with one suffix, the
 * class name is not one excluded name, and at least one type name from the MethodContext ends with
 * a second suffix. The three strings are built once when the class loads. The cheap class-name
 * tests come first, so the type-name loop runs only for classes that can match. The target
 * argument is not used. Instances are equal when their classes are the same.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassTarget;
import com.fenvetra.ee.agent.util.ControlFlags;

/**
 * Matches classes with a name suffix (one name excluded) that list a type name with another suffix.
 */
public class SignatureSuffixMatchRule extends MatchRule {
    /**
     * [2] is the required class-name suffix, [1] the one excluded class name, and [0] the suffix
     * looked for in type names.
     */
    private static final String[] strings;
    @Override
    public boolean matches(ClassContext ctx, ClassTarget target, MethodContext ctx2) {
        int counter = ControlFlags.counter;
        final String className = ctx.getClassName();
        // For example, a class whose name lacks the suffix in strings[2] is rejected here, and its
        // type names are never read.
        if (!className.endsWith(SignatureSuffixMatchRule.strings[2]))
        {
            return false;
        }
        // Rejects the excluded name even though it carries the required suffix, because it must
        // equal strings[1] exactly.
        if (className.equals(SignatureSuffixMatchRule.strings[1])) {
            return false;
        }
        // Returns on the first type name ending with strings[0]. An empty list falls through to
        // false.
        for (String typeName : ctx2.getTypeNames())
        {
            if (typeName.endsWith(SignatureSuffixMatchRule.strings[0]))
            {
                return true;
            }

            if (counter != 0)
            {
                break;
            }
        }
        return false;
    }
    
    /**
     * Compares exact runtime classes, so equals and hashCode agree for every instance of this
     * rule.
     */
    public boolean equals(final Object other) {
        return other != null && other.getClass().equals(this.getClass());
    }
    
    public int hashCode() {
        return this.getClass().hashCode();
    }
    
    static {
        // Fills all three slots once at class load, before matches can use them, and assigns the
        // array to the static final field only at the end.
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
            switch (n % 5) {
                case 0: {
                    c2 = '5';
                    break;
                }
                case 1: {
                    c2 = '\u0018';
                    break;
                }
                case 2: {
                    c2 = 'V';
                    break;
                }
                case 3: {
                    c2 = 'I';
                    break;
                }
                default: {
                    c2 = 'O';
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
                    c4 = '5';
                    break;
                }
                case 1: {
                    c4 = '\u0018';
                    break;
                }
                case 2: {
                    c4 = 'V';
                    break;
                }
                case 3: {
                    c4 = 'I';
                    break;
                }
                default: {
                    c4 = 'O';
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
                    c6 = '5';
                    break;
                }
                case 1: {
                    c6 = '\u0018';
                    break;
                }
                case 2: {
                    c6 = 'V';
                    break;
                }
                case 3: {
                    c6 = 'I';
                    break;
                }
                default: {
                    c6 = 'O';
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
