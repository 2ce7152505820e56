/*
 * Method-level rule that matches when any parameter type of the method satisfies a StringMatch
 * pattern. Each type is tried in its external form and then its internal form from NameVariants.
 * The method returns at the first hit, and it returns false when the type array is null or empty.
 * The pattern alone defines equality and hash, and toString puts PREFIX before it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.NameVariants;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class ParameterTypeMatchRule extends MatchRule
{
  private final StringMatch pattern;
  private static final String PREFIX;

  public ParameterTypeMatchRule(StringMatch pattern)
  {
    this.pattern = pattern;
  }

  @Override
  public boolean matches(ClassContext classContext, ClassTarget target, MethodContext methodContext) {
    // The flag is captured once, and if AgentFlags.toggle is true at entry the loop stops after
    // the first type, so later types are not examined.
    boolean toggle = AgentFlags.toggle;
    if (methodContext.getParameterTypes() == null) return false;

    for (int i = 0; i < methodContext.getParameterTypes().length; i++) {
      String type = methodContext.getParameterTypes()[i];

      // For example, with types A and B and toggle false, A failing both forms moves the loop on
      // to B, and B matching either form returns true.
      if ((this.pattern.matchString(NameVariants.toExternalName(type))) || (this.pattern.matchString(NameVariants.toInternalName(type))))
      {
        return true;
      }
      if (toggle) {
        break;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object oth) {
    if ((oth == null) || (!(oth instanceof ParameterTypeMatchRule))) return false;
    return ((ParameterTypeMatchRule)oth).pattern.equals(this.pattern);
  }

  @Override
  public int hashCode()
  {
    int result = 17;
    // A pattern hash of 10 gives 37*17 + 10 = 639.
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
      case 0 -> 62;	
      case 1 -> 117;	
      case 2 -> 120;	
      case 3 -> 60;	
      default -> 118;
      };
    }
    PREFIX = new String(charArray).intern();
  }
}
