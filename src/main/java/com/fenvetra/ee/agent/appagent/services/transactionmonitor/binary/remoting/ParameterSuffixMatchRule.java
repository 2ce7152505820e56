/*
 * Matches a method when any type name reported by its MethodContext ends with one fixed suffix.
 * The class context and target arguments are not used. The suffix is built once when the class
 * loads. Instances are equal when their classes are the same, so a set of rules keeps only one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassTarget;
import com.fenvetra.ee.agent.util.ControlFlags;

/**
 * Matches when any listed type name ends with a suffix.
 */
public class ParameterSuffixMatchRule extends MatchRule {

    private static final String strings;

    @Override
    public boolean matches(ClassContext ctx, ClassTarget target, MethodContext ctx2) {
        int counter = ControlFlags.counter;
        // Returns on the first type name that has the suffix. An empty list of type names yields
        // false.
        for (String typeName : ctx2.getTypeNames())
        {
            if (typeName.endsWith(ParameterSuffixMatchRule.strings))
            {
                return true;
            }

            if (counter != 0) {
                ControlFlags.active = !ControlFlags.active;

                break;
            }
        }

        return false;
    }

    /**
     * Compares exact runtime classes, so all instances of this class are equal to one another and
     * unequal to any subclass.
     */
    public boolean equals(
            final Object obj )
    {
        return obj !=null && obj.getClass().equals(this.getClass());
    }

    public int hashCode(){
        return this.getClass().hashCode();
    }
    static {
        // Builds the single suffix string once, before matches can run.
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
                    c2 = 's';
                    break;
                }
                case 1: {
                    c2 = '@';
                    break;
                }
                case 2: {
                    c2 = 'l';
                    break;
                }
                case 3: {
                    c2 = '\u001a';
                    break;
                }
                default: {
                    c2 = ',';
                    break;
                }
            }
            array2[n2] = (char)(c ^ c2);
            n++;
        }
        strings = new String(array).intern();
    }
}
