package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;

/**
 * Matches classes whose name ends with a suffix, except for one excluded class name.
 */
public class SuffixMatchRule extends ClassRule {
    private static final String[] strings;
    @Override
    public boolean matches(ClassContext ctx) {
        final String className = ctx.getClassName();
        return className.endsWith(SuffixMatchRule.strings[1]) && !className.equals(SuffixMatchRule.strings[0]);
    }
    
    public boolean equals(final Object other) {
        return other != null && other.getClass().equals(this.getClass());
    }
    
    public int hashCode() {
        return this.getClass().hashCode();
    }
    
    static {
        final String[] strings2 = new String[2];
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
                    c2 = '7';
                    break;
                }
                case 1: {
                    c2 = '\f';
                    break;
                }
                case 2: {
                    c2 = '0';
                    break;
                }
                case 3: {
                    c2 = '\u0003';
                    break;
                }
                default: {
                    c2 = '%';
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
                    c4 = '7';
                    break;
                }
                case 1: {
                    c4 = '\f';
                    break;
                }
                case 2: {
                    c4 = '0';
                    break;
                }
                case 3: {
                    c4 = '\u0003';
                    break;
                }
                default: {
                    c4 = '%';
                    break;
                }
            }
            array3[n3] = (char)(c3 ^ c4);
            n++;
        }
        strings2[1] = new String(array).intern();
        strings = strings2;
    }
}
