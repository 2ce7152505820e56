/*
 * Abstract base for rules judged against a single method. Subclasses supply matches, and callers
 * go through evaluate, which runs matches and passes the outcome and the rule itself to
 * reportResult with the reporter from the ClassContext. equals and hashCode are redeclared
 * abstract so that every concrete rule must define them.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public abstract class MatchRule extends BaseRule
{
  private static final String PREFIX;

  public abstract boolean matches(ClassContext classContext, ClassTarget target, MethodContext methodContext);

  public boolean evaluate(ClassContext classContext, ClassTarget target, MethodContext methodContext)
  {
    boolean matched = matches(classContext, target, methodContext);
    // Reporting happens before the return, so each evaluated rule is reported whether it matched
    // or not.
    reportResult(matched, this, classContext.getReporter());
    return matched;
  }

  @Override
  public abstract int hashCode();

  @Override
  public abstract boolean equals(Object o);

  @Override
  protected String describe() {
    return PREFIX;
  }

  static {
    final char[] charArray = "".toCharArray();
    int j;
    for (int length = charArray.length, i = 0; length > i; charArray[i] = (char)(charArray[i] ^ j), ++i) {
      j = switch (i % 5) {	
      case 0 -> 75;	
      case 1 -> 61;	
      case 2 -> 7;
      case 3 -> 55;
      default -> 1;	
      };
    }
    PREFIX = new String(charArray).intern();
  }
}
