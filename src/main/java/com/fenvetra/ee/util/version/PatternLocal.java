/*
 * Holds a regular expression as a per-thread value; the static block builds the pattern source by
 * XOR-ing each character with a key that repeats every five positions.
 */
package com.fenvetra.ee.util.version;

import java.util.regex.Pattern;

class PatternLocal extends ThreadLocal<Pattern> {
  private static final String patternSource;

  static {
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 79;
        break;
      case 1:
        key = 71;
        break;
      case 2:
        key = 93;
        break;
      case 3:
        key = 106;
        break;
      default:
        key = 100;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    patternSource = new String(chars).intern();
  }

  @Override
  protected Pattern initialValue() {
    return Pattern.compile(patternSource);
  }

  /**
   * Calls initialValue directly, so each call compiles a new Pattern rather than returning this
   * thread's stored one.
   */
  public Pattern getPattern() {
    return initialValue();
  }
}
