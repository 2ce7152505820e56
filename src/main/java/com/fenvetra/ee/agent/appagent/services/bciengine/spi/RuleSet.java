/*
 * Bundles four rules: a class rule, a class-structure rule, a match rule and a method selector.
 * They are supplied either all at once through the four-argument constructor, which requires every
 * one to be non-null, or one at a time through the setters after the no-argument constructor.
 * loadAll asks each rule that is present to load, and equals, hashCode and toString combine the
 * parts. clone is shallow, so a clone shares the same rule objects as the original.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import org.apache.log4j.Logger;

public class RuleSet implements Cloneable {

    private ClassRule primary;
    private ClassStructureRule secondary;
    private MatchRule tertiary;
    private MethodSelectorRule methodSelector;

    /**
     * Leaves all four rules null. Set them before calling equals or hashCode, since both
     * dereference every part. toString needs the method selector.
     */
    public RuleSet() {
    }

    /**
     * A null in any of the four arguments raises IllegalArgumentException.
     */
    public RuleSet(ClassRule primary, ClassStructureRule secondary, MatchRule tertiary, MethodSelectorRule methodSelector) {
        if(primary == null || tertiary == null || secondary == null || methodSelector == null) {
            throw new IllegalArgumentException(strings[5]);
        }
        this.primary = primary;
        this.tertiary = tertiary;
        this.secondary = secondary;
        this.methodSelector = methodSelector;
    }

    public void setPrimary(ClassRule primary) {
        this.primary = primary;
    }

    public void setSecondary(ClassStructureRule secondary) {
        this.secondary = secondary;
    }

    public void setTertiary(MatchRule tertiary) {
        this.tertiary = tertiary;
    }

    public void setMethodSelector(MethodSelectorRule methodSelector) {
        this.methodSelector = methodSelector;
    }

    public ClassRule getPrimary() {
        return primary;
    }

    public MatchRule getTertiary() {
        return tertiary;
    }

    public ClassStructureRule getSecondary() {
        return secondary;
    }

    public MethodSelectorRule getMethodSelector() {
        return methodSelector;
    }
    
    /**
     * Loads the non-null rules in the order primary, secondary, tertiary, then method selector. A
     * ClassNotFoundException is logged rather than rethrown, and it ends the sequence, so rules
     * after the failing one stay unloaded.
     */
    public void loadAll() {
    	try {
	    	if(primary != null) {
	    		primary.load();
	    	}
	    	if(secondary != null) {
	    		secondary.load();
	    	}
	    	if(tertiary != null) {
	    		tertiary.load();
	    	}
	    	if(methodSelector != null) {
	    		methodSelector.load();
	    	}
    	}
    	catch(ClassNotFoundException ex) {
    		log.error(String.format(strings[4], ex), ex);
    	}
    }

    /**
     * Compares all four parts pairwise. The other set's fields are the receivers of equals, so
     * that set must have all four parts set.
     */
    public boolean equals(Object obj) {
        if(obj != null && obj instanceof RuleSet) {
            RuleSet other = (RuleSet) obj;
            return other.primary.equals(this.primary) && other.secondary.equals(this.secondary)
                    && other.tertiary.equals(this.tertiary) && other.methodSelector.equals(this.methodSelector);
        }
        return false;
    }

    /**
     * Uses the 37-multiplier combination, so the position of each part affects the hash. For
     * example, swapping equal-hash values between two slots still gives the same result, but
     * swapping different ones does not.
     */
    public int hashCode() {
        int result = 17;
        result = 37 * result + primary.hashCode();
        result = 37 * result + secondary.hashCode();
        result = 37 * result + tertiary.hashCode();
        result = 37 * result + methodSelector.hashCode();
        return result;
    }

    /**
     * The class-structure part appears only when it is set; the method selector is always printed
     * and must be non-null.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if(secondary != null) {
            builder.append(strings[0]).append(secondary.toString()).append(strings[2]);
        }
        builder.append(strings[1]).append(methodSelector.toString()).append(strings[3]);
        return builder.toString();
    }

    /**
     * super.clone copies the field references. Calling a setter on the clone replaces only the
     * clone's reference, and the original keeps its rule.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

	private static final String[] strings =
	{ "".intern(),
	"".intern(),
	"".intern(),
	"".intern(),
	"".intern(),
	"".intern() };

	private static final Logger log = Logger.getLogger("".intern());
}
