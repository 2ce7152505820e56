/*
 * Combines two class-structure rules so that a class matches when either one does. Equality and
 * hashing ignore which operand came first. The constructor needs both operands. matches goes
 * through each operand's evaluate, which also reports the outcome, while matchesAlt asks the
 * operands directly.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;

public class ClassStructureOrRule extends ClassStructureRule
{
  private ClassStructureRule left;
  private ClassStructureRule right;
  private static final String MESSAGE;

  public ClassStructureOrRule(ClassStructureRule left, ClassStructureRule right)
  {
    // Both operands are required because matches, matchesAlt, equals and hashCode all dereference
    // them without checks.
    if ((left == null) || (right == null)) {
      throw new IllegalArgumentException(MESSAGE);
    }

    this.left = left;
    this.right = right;
  }

  @Override
  public boolean matches(ClassContext classContext, ClassTarget target)
  {
    // Short-circuits: when left matches, right is never evaluated and so reports nothing.
    return (this.left.evaluate(classContext, target)) || (this.right.evaluate(classContext, target));
  }

  @Override
  public boolean matchesAlt(ClassContext classContext, ClassTarget target) {
    return (this.left.matchesAlt(classContext, target)) || (this.right.matchesAlt(classContext, target));
  }

  @Override
  public boolean equals(Object o)
  {
    if ((o == null) || (!(o instanceof ClassStructureOrRule))) {
      return false;
    }
    // Operands are compared both ways round, so or(a, b) equals or(b, a).
    return (((ClassStructureOrRule)o).left.equals(this.left)) && (((ClassStructureOrRule)o).right.equals(this.right)) || (((ClassStructureOrRule)o).left.equals(this.right)) && (((ClassStructureOrRule)o).right.equals(this.left));
  }

  @Override
  public int hashCode()
  {
    int counter = AgentFlags.counter;
    int hash = 17;
    // The sum does not depend on order, which keeps hashCode consistent with equals: operand
    // hashes 3 and 5 give 17 + 3 + 5 = 25 either way.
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
