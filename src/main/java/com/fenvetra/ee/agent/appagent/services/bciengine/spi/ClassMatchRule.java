/*
 * Method-level rule that matches when its StringMatch pattern accepts the declaring class name
 * taken from the MethodContext. The name is tried in both the external and the internal form that
 * NameVariants produces. Two instances are equal when their patterns are equal, and toString puts
 * PREFIX before the pattern.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.NameVariants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class ClassMatchRule extends MatchRule
{
  private final StringMatch pattern;
  private static final String PREFIX;

  public ClassMatchRule(StringMatch pattern)
  {
    this.pattern = pattern;
  }

  @Override
  public boolean matches(ClassContext classContext, ClassTarget target, MethodContext methodContext)
  {
    String className = methodContext.getClassName();

    // The external form is tried first, and the internal form is tested only when the external one
    // fails.
    return (this.pattern.matchString(NameVariants.toExternalName(className))) || (this.pattern.matchString(NameVariants.toInternalName(className)));
  }

  @Override
  public boolean equals(Object oth)
  {
    if ((oth == null) || (!(oth instanceof ClassMatchRule))) return false;
    return ((ClassMatchRule)oth).pattern.equals(this.pattern);
  }

  @Override
  public int hashCode()
  {
    // The base 17*37 = 629 is added to the pattern hash, so a pattern hash of 10 yields 639.
    int hash = 17;
    hash = 37 * hash + this.pattern.hashCode();
    return hash;
  }

  @Override
  public String toString() {
    return PREFIX + this.pattern;
  }

  static
  {
    // PREFIX comes from the same five-position cycling XOR scheme as the other rules, using this
    // class's own keys.
    final char[] charArray = "".toCharArray();
    int j;
    for (int length = charArray.length, i = 0; length > i; charArray[i] = (char)(charArray[i] ^ j), ++i) {
      j = switch (i % 5) {	
      case 0 -> 56;	
      case 1 -> 114;	
      case 2 -> 66;	
      case 3 -> 2;	
      default -> 32;
      };
    }
    PREFIX = new String(charArray).intern();
  }
}
