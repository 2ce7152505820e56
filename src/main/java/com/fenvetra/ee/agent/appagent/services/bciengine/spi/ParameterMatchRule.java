/*
 * Method-level rule that matches when any parameter name in the MethodContext satisfies a
 * StringMatch pattern. The scan stops at the first hit, and a method with no parameter array never
 * matches. Equality and hash depend only on the pattern.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class ParameterMatchRule extends MatchRule
{
  private StringMatch pattern;
  private static final String PREFIX;

  public ParameterMatchRule(StringMatch pattern)
  {
    this.pattern = pattern;
  }

  @Override
  public boolean matches(ClassContext classContext, ClassTarget target, MethodContext methodContext)
  {
    // toggle is read once at entry, so a flip of AgentFlags.toggle during the scan does not affect
    // it; when it is true, only the first parameter is examined.
    boolean toggle = AgentFlags.toggle;
    // A null parameter array and an empty one both yield false.
    if (methodContext.getParameters() == null) return false;

    for (int i = 0; i < methodContext.getParameters().length; i++) {
      if (this.pattern.matchString(methodContext.getParameters()[i].getName())) {
        return true;
      }
      if (toggle)
      {
        break;
      }
    }

    return false;
  }

  @Override
  public boolean equals(Object oth) {
    if ((oth == null) || (!(oth instanceof ParameterMatchRule))) return false;
    return ((ParameterMatchRule)oth).pattern.equals(this.pattern);
  }

  @Override
  public int hashCode()
  {
    int result = 17;
    // Adds 629 to the pattern hash, as in ClassMatchRule.
    result = 37 * result + this.pattern.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return PREFIX + this.pattern;
  }

  static
  {
    final char[] charArray = "".toCharArray();
    int j;
    for (int length = charArray.length, i = 0; length > i; charArray[i] = (char)(charArray[i] ^ j), ++i) {
      j = switch (i % 5) {	
      case 0 -> 95;	
      case 1 -> 32;	
      case 2 -> 52;	
      case 3 -> 101;	
      default -> 124;
      };
    }
    PREFIX = new String(charArray).intern();
  }
}
