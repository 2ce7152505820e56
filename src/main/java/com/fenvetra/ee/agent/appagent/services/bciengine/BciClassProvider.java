/*
 * Declares how a class provider is queried: access to the engine config, a recording switch with
 * the set of recorded names, two class-loader checks and four getClassInfo lookups. It also holds
 * two constants built when the interface initializes, by XOR-ing each character with a key that
 * cycles through 7, 121, 107, 115 and 2 by index.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;

import java.util.Set;

public abstract interface BciClassProvider
{
  public static final String NAME = decodeName();
  /**
   * Built the same way as NAME but returned as a one-element array. The two decoders repeat the
   * same key cycle, so changing a key in only one of them makes NAME and NAMES[0] differ for equal
   * input.
   */
  public static final String[] NAMES = decodeNames();
  
  public abstract BciEngine getConfig();
  
  public abstract void setRecording(boolean recording);
  
  public abstract Set<String> getRecordedNames();
  
  public abstract boolean isFilteredLoader(ClassLoader classLoader);
  
  public abstract boolean checkLoaderFlag(ClassLoader classLoader);
  
  public abstract BciClassInfo getClassInfo(Class<?> clazz, byte[] classBytes);
  
  public abstract BciClassInfo getClassInfo(Object target, ClassLoader classLoader);
  
  public abstract BciClassInfo getClassInfo(String className, byte[] classBytes, ClassLoader classLoader);
  
  public abstract BciClassInfo getClassInfo(String className, ClassLoader classLoader);
  
  // XOR-decodes an obfuscated string constant with a five-value key
  static String decodeName()
  {
    String name = "";
    
    char[] charr = name.toCharArray();
    for (int i = 0; i < charr.length; i++)
    {
      int key;
      // The key depends only on i mod 5, so index 6 uses 121 and index 10 uses 7. Running the same
      // pass twice restores the input.
      switch (i % 5)
      {
      case 0:
        key = 7;
        break;
      case 1:
        key = 121;
        break;
      case 2:
        key = 107;
        break;
      case 3:
        key = 115;
        break;
      default:
        key = 2;
      }
      charr[i] = ((char)(charr[i] ^ key));
    }
    // Interning lets callers compare the result by reference against other interned strings.
    return new String(charr).intern();
  }
  
  static String[] decodeNames()
  {
    String[] strings = new String[1];
    
    char[] charr = "".toCharArray();
    for (int i = 0; i < charr.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 7;
        break;
      case 1:
        key = 121;
        break;
      case 2:
        key = 107;
        break;
      case 3:
        key = 115;
        break;
      default:
        key = 2;
      }
      charr[i] = ((char)(charr[i] ^ key));
    }
    strings[0] = new String(charr).intern();
    return strings;
  }
}
