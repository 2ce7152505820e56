/*
 * Decides whether a class counts as excluded: annotations, enums, primitives and, when isJava18
 * returns false, interfaces are excluded outright, and any other class is excluded only if its
 * name matches one entry of a static set of string matches. The set is filled once by the static
 * initializer and is only read afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.HashSet;
import java.util.Set;

public class ExcludedClassFilter {
	public static boolean isExcludedClass(Class c) {
		// Interfaces are excluded only when isJava18 returns false; when it returns true they go
		// on to the name check like ordinary classes.
		if (c.isAnnotation() || (!JavaAgentBootExtension.getInstance().isJava18() && c.isInterface()) || c.isEnum() || c.isPrimitive())
			return true;
		return matchesExcluded(c.getName());
	}
	
	/**
	 * Being a HashSet, two equal StringMatch entries collapse into one, and iteration order does
	 * not follow insertion order.
	 */
	private final static Set<StringMatch> excludedMatches = new HashSet<StringMatch>();
	public final static String excludedText;

	static {
		// unscramble the stored text with a repeating five value xor key
		char[] chars = "".toCharArray(); //$NON-NLS-1$
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 120;
					break;
				case 1:
					key = 124;
					break;
				case 2:
					key = 34;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 93;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The unscrambled text is public and is also used as a CONTAINS match below.
		excludedText = new String(chars).intern();

		// add default excluded
		excludedMatches.add(new StringMatch(StringMatchType.STARTSWITH, "")); //$NON-NLS-1$
		excludedMatches.add(new StringMatch(StringMatchType.CONTAINS, excludedText));
	}
	
	private static boolean matchesExcluded(String className) {
		int flag = AgentFlags.disabledFlag;
		// Returns on the first match; when AgentFlags.disabledFlag is nonzero the loop stops after
		// testing one entry, whichever the set yields first.
		for(StringMatch m : excludedMatches) {
			if (m.matchString(className))
				return true;
			if (flag != 0)
				break;
		}
		return false;
	}
}
