/*
 * Class-structure rule that tests the target's method names through its type matcher's
 * matchesMethodName, using a StringMatch pattern. matches forwards to matchesAlt, so both entry
 * points give the same answer. Equality and hash use only the pattern, and toString puts PREFIX
 * before it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class MethodNameMatchRule extends ClassStructureRule
{
  private final StringMatch pattern;
  private static final String PREFIX;

  public MethodNameMatchRule(StringMatch pattern)
  {
    this.pattern = pattern;
  }

  @Override
  public boolean matches(ClassContext classContext, ClassTarget target)
  {
    return matchesAlt(classContext, target);
  }

  @Override
  public boolean matchesAlt(ClassContext classContext, ClassTarget target)
  {
    return target.getTypeMatcher().matchesMethodName(this.pattern);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // Uses getClass rather than instanceof, so only exact MethodNameMatchRule instances compare
    // equal.
    if ((o == null) || (getClass() != o.getClass())) return false;

    MethodNameMatchRule that = (MethodNameMatchRule)o;

    if (!this.pattern.equals(that.pattern)) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Equal patterns give equal hashes, which keeps hashCode consistent with equals.
    return this.pattern.hashCode();
  }

  @Override
  public String toString()
  {
    return PREFIX + this.pattern;
  }

  static
  {
    final char[] charArray = "".toCharArray();
    int j;
    for (int length = charArray.length, i = 0; length > i; charArray[i] = (char)(charArray[i] ^ j), ++i) {
      j = switch (i % 5) {	
      case 0 -> 15;	
      case 1 -> 64;	
      case 2 -> 107;	
      case 3 -> 5;	
      default -> 9;
      };
    }
    PREFIX = new String(charArray).intern();
  }
}
