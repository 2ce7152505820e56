/*
 * Holds two constants, keyName and keyValue, each built once by its own private static routine.
 * The two routines are identical: each XORs its literal with the same rotating five-key sequence
 * and interns the result.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public interface EngineConstants {

    /**
     * Computed during interface initialisation through the helper below.
     */
    public static final String keyName = initKeyName();
  private static String initKeyName() {
    char[] strChars = "".toCharArray();
    for(int i = 0, len = strChars.length; i < len; i++) {
     char c = strChars[i];
     switch (i % 5) {
      case 0: c ^= (char) 121; break;
      case 1: c ^= (char) 34; break;
      case 2: c ^= (char) 22; break;
      case 3: c ^= (char) 103; break;
      default: c ^= (char) 120; break;
     }
     strChars[i] = c;
    }
    return new String(strChars).intern();
  }

    /**
     * Decoded with the same key rotation as keyName.
     */
    public static final String keyValue = initKeyValue();
  private static String initKeyValue() {
    char[] strChars2 = "".toCharArray();
    for(int i2 = 0, len2 = strChars2.length; i2 < len2; i2++) {
     char c2 = strChars2[i2];
     switch (i2 % 5) {
      case 0: c2 ^= (char) 121; break;
      case 1: c2 ^= (char) 34; break;
      case 2: c2 ^= (char) 22; break;
      case 3: c2 ^= (char) 103; break;
      default: c2 ^= (char) 120; break;
     }
     strChars2[i2] = c2;
    }
    return new String(strChars2).intern();
  }
}
