/*
 * Class rule for instrumentation that decides by class-name prefix: a name starting with an
 * included prefix is accepted, one starting with an excluded prefix is rejected, and anything else
 * is accepted. Excluded prefixes come from JmsConstants property names with dots turned into
 * slashes, so they compare against slash-separated names. All instances compare equal and share
 * one hash code, so a set holds at most one. Both the constructor and matches read and update
 * AgentFlags.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Class rule that accepts classes starting with an included prefix and rejects
 * classes starting with an excluded prefix; all other classes are accepted.
 */
public class JmsClassFilter extends ClassRule {

    /**
     * Static and filled once in the static block, so all instances share the same prefixes.
     */
    private static Set<String> excludedPrefixes = new HashSet<String>();
    private static Set<String> includedPrefixes = new HashSet<String>();
    private static final Logger logger = Logger.getLogger(decodeString(prepareChars("")));
    static {
        // Reading allPropertyNames triggers JmsConstants' initialisation, which fills that set
        // first.
        for (String prefix : JmsConstants.allPropertyNames) {
            excludedPrefixes.add(prefix.replace('.', '/'));
        }
        
        excludedPrefixes.add(decodeString(prepareChars("")));
        includedPrefixes.add(decodeString(prepareChars("")));
    }
    
    public JmsClassFilter() {
        super();
        boolean shortCircuit = AgentFlags.shortCircuit;
       
        logger.debug(obfuscatedStrings[1] + excludedPrefixes);
        logger.debug(obfuscatedStrings[0] + includedPrefixes);
        // Inverts AgentFlags.enabled at construction when shortCircuit is set.
        if (shortCircuit) {
            AgentFlags.enabled = !AgentFlags.enabled;
        }
    }

    @Override
    public boolean matches(ClassContext classContext) {
        boolean shortCircuit = AgentFlags.shortCircuit;
        String qualifiedClassName = classContext.getClassName();
        // Included prefixes are checked first, so a name that matches both sets is accepted. With
        // shortCircuit set, each loop stops after the first prefix in HashSet iteration order, so
        // only one prefix per set is tested.
        for (String prefix : includedPrefixes) {
            if (qualifiedClassName.startsWith(prefix)) {
                return true;
            }
            if (shortCircuit) {
                break;
            }
        }
        for (String prefix : excludedPrefixes) {
            if (qualifiedClassName.startsWith(prefix)) {
                return false;
            }
            if (shortCircuit) {
                break;
            }
        }
        // Reached only when no prefix decided; if enabled is set, stores the inverse of the
        // shortCircuit value read at entry.
        if (AgentFlags.enabled) {
            AgentFlags.shortCircuit = !shortCircuit;
        }
        return true;
    }

    @Override
    public void load() throws ClassNotFoundException {
        // Class.forName loads ClassContext and throws ClassNotFoundException if it cannot be
        // found.
        Class.forName(ClassContext.class.getName());
    }

    public int hashCode() {
        return JmsClassFilter.class.hashCode();
    }

    public boolean equals(Object o) {
        // instanceof also accepts subclasses, which still share the hash code above.
        return o != null && o instanceof JmsClassFilter;
    }
    private static final String[] obfuscatedStrings = {decodeString(prepareChars("")), decodeString(prepareChars(""))};


    /**
     * Only a one-character input is XORed here with 28; longer and empty inputs pass through
     * unchanged.
     */
    private static char[] prepareChars(String str) {
        char[] out = str.toCharArray();
        if (out.length == 1) {
            out[0] ^= 28;
        }
        return out;
    }

    /**
     * XOR key by i % 5, for example 74 at index 3 or 8; the array is changed in place.
     */
    private static String decodeString(char[] data) {
        char[] buffer = data;
        for (int i = 0, length = buffer.length; i < length; i++) {
            switch (i % 5) {
                case 0: {
                    buffer[i] ^= 77;
                    break;
                }
                case 1: {
                    buffer[i] ^= 84;
                    break;
                }
                case 2: {
                    buffer[i] ^= 91;
                    break;
                }
                case 3: {
                    buffer[i] ^= 74;
                    break;
                }
                default: {
                    buffer[i] ^= 28;
                    break;
                }
            }
        }
        return new String(buffer).intern();
    }
}
