/*
 * Checked exception whose message is decoded once, when the class is initialized, and shared by
 * every instance made through the package-private constructor.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class BootstrapException extends Exception {
	
	private static final String message = decode("");
	
	BootstrapException() {
		super(message);
	}

	// decodes an obfuscated string constant with a repeating five-value xor key
	private static String decode(String s) {
        // Works on a copy of the input as an array, changes each character by its index mod 5, and
        // interns the resulting string.
        char[] chars = s.toCharArray();                
        int l = chars.length;
        for (int i = 0; l > i; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0: {
                    c ^= 8;
                    break;
                }
                case 1: {
                    c ^= 37;
                    break;
                }
                case 2: {
                    c ^= 57;
                    break;
                }
                case 3: {
                    c ^= 125;
                    break;
                }
                default: {
                    c ^= 1;
                }
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }
	
}
