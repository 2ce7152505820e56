/*
 * Translates names through a static replacement table. resolveName sends a name that has the
 * separator after its first character to formatWithPrefix, which emits the text from the separator
 * onward before the translated head. Any other name goes to lookupOrEscape, which returns the
 * mapped value if one exists or otherwise wraps the name in fixed text. toNameArray applies
 * resolveName across a list, and the table is filled once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NameTranslator
{
  /**
   * The map is package-visible and mutable, so other classes in this package can add entries; the
   * static initializer builds its keys.
   */
  static Map<String, String> replacements = new HashMap();
  public static final String separator = charsToText(textToChars(""));
  public static final String suffix = "";
  public static final String tail = "";
  public static final String marker = "";
  private static final String label = charsToText(textToChars(""));

  public static String lookupOrEscape(String name)
  {
    // A key mapped to null falls through to the escaping path, and a null name that is not in the
    // map throws NullPointerException at replace.
    if (replacements.get(name) != null) return replacements.get(name);
    StringBuffer buffer = new StringBuffer();
    buffer.append("");
    buffer.append(name.replace("", ""));
    buffer.append("");
    return buffer.toString();
  }

  public static String resolveName(String name)
  {
    return hasSeparator(name) ? formatWithPrefix(name) : lookupOrEscape(name);
  }

  public static String formatWithPrefix(String name)
  {
    StringBuffer buffer = new StringBuffer();
    // resolveName calls this method only when hasSeparator holds, so the separator index is at
    // least 1 and both substrings are in range.
    String fromSeparator = name.substring(name.indexOf(""), name.length());
    String beforeSeparator = name.substring(0, name.indexOf(""));
    TextAppender.append(buffer, fromSeparator, "");
    buffer.append(lookupOrEscape(beforeSeparator));
    return buffer.toString();
  }

  public static boolean hasSeparator(String input)
  {
    // A separator at index 0 does not count, so such a name is treated as plain.
    return input.indexOf("") > 0;
  }

  public static String[] toNameArray(List<String> names)
  {
    int mode = AgentFlags.mode;
    // When AgentFlags.mode is nonzero, only index 0 is filled and the remaining slots stay null;
    // an empty list yields an empty array.
    String[] arr = new String[names.size()];
    for (int i = 0; i < names.size(); i++) {
      String name = names.get(i);
      arr[i] = resolveName(name);
      if (mode != 0)
      {
        break;
      }
    }
    return arr;
  }

  public static void clearNames(String[] names)
  {
    String s = label;
  }

  private static char[] textToChars(String s)
  {
    char[] chars = s.toCharArray();
    // Only a single-char input is pre-XORed with 0x6A, so after charsToText that char has been
    // XORed with 0x6A and then with 111.
    if (chars.length == 1) {
      chars[0] = (char)(chars[0] ^ 0x6A);
    }
    return chars;
  }
  private static String charsToText(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      // The key cycles every five positions, so for example index 6 uses 6 % 5 = 1, which is key
      // 67.
      int key = switch (i % 5) {
        case 0 -> 111;
        case 1 -> 67;
        case 2 -> 50;
        case 3 -> 127;
        default -> 106;
      };
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  static
  {
    // Each key passes through textToChars and then charsToText, the same transform that separator
    // and label use, and a repeated key overwrites the earlier entry.
    replacements.put(charsToText(textToChars("")), "");
    replacements.put(charsToText(textToChars("")), "");
    replacements.put(charsToText(textToChars("")), "");
    replacements.put(charsToText(textToChars("")), "");
    replacements.put(charsToText(textToChars("")), "");
    replacements.put(charsToText(textToChars("")), "");
    replacements.put(charsToText(textToChars("")), "");
    replacements.put(charsToText(textToChars("")), "");
    replacements.put(charsToText(textToChars("")), "");
  }
}
