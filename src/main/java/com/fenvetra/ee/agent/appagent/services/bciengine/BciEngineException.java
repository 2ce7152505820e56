/*
 * Checked exception for the bytecode engine whose message is a fixed prefix followed by the
 * caller's text; the prefix is rebuilt once, when the class initialises, from an encoded literal.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class BciEngineException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * Shared by every instance and set only in the static block below.
     */
    private static final String messagePrefix;
    static {
     char[] strChars = "".toCharArray();
     for(int i = 0, len = strChars.length; i < len; i++) {
      char c = strChars[i];
      // Each character is XORed with one of five keys, picked in rotation by its index modulo 5.
      switch (i % 5) {
       case 0: c ^= (char) 7; break;
       case 1: c ^= (char) 101; break;
       case 2: c ^= (char) 92; break;
       case 3: c ^= (char) 86; break;
       default: c ^= (char) 4; break;
      }
      strChars[i] = c;
     }
     // Interned, so every instance uses the same prefix string.
     messagePrefix = new String(strChars).intern(); 
    }
    
    /**
     * Package-private, so only code in this package can throw it directly.
     */
    BciEngineException(String msg) {
        super(messagePrefix + msg);
    }
}
