package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;

public class OrRule2 extends Matcher2
{
  private Matcher2 left;
  private Matcher2 right;
  private static final String MESSAGE;

  public OrRule2(Matcher2 left, Matcher2 right)
  {
    if ((left == null) || (right == null)) {
      throw new IllegalArgumentException(MESSAGE);
    }

    this.left = left;
    this.right = right;
  }

  @Override
  public boolean matches(ClassContext ctx1, ClassTarget ctx2)
  {
    return (this.left.evaluate(ctx1, ctx2)) || (this.right.evaluate(ctx1, ctx2));
  }

  @Override
  public boolean matchesAlt(ClassContext ctx1, ClassTarget ctx2) {
    return (this.left.matchesAlt(ctx1, ctx2)) || (this.right.matchesAlt(ctx1, ctx2));
  }

  @Override
  public boolean equals(Object o)
  {
    if ((o == null) || (!(o instanceof OrRule2))) {
      return false;
    }
    return (((OrRule2)o).left.equals(this.left)) && (((OrRule2)o).right.equals(this.right)) || (((OrRule2)o).left.equals(this.right)) && (((OrRule2)o).right.equals(this.left));
  }

  @Override
  public int hashCode()
  {
    int counter = AgentFlags.counter;
    int hash = 17;
    hash += this.left.hashCode();
    hash += this.right.hashCode();
    if (AgentFlags.enabled) {
      counter++;
      AgentFlags.counter = counter;
    }
    return hash;
  }

  static
  {
    final char[] charArray = "".toCharArray();
    int j;
    for (int length = charArray.length, i = 0; length > i; charArray[i] = (char)(charArray[i] ^ j), ++i) {
      j = switch (i % 5) {	
      case 0 -> 25;	
      case 1 -> 15;	
      case 2 -> 1;	
      case 3 -> 89;	
      default -> 63;
      };
    }
    MESSAGE = new String(charArray).intern();
  }
}
