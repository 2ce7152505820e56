/*
 * Decides whether a class may be instrumented and remembers each yes/no answer per class.
 * isInstrumentable first checks two static caches that only record whether a class is present. It
 * then walks fixed type, name and package lists that answer true, then the per-instance included
 * prefixes (true), then the compiled pattern and the per-instance excluded prefixes (false), and
 * otherwise answers true. The static initializer builds the fixed lists, the pattern and both
 * caches once, and every instance shares them; xorDecode and toXorChars turn the literals into
 * list entries.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.collections.ReferenceMap;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.string.StringPatterns;
import com.fenvetra.ee.util.string.StringUtils;

import java.lang.ref.PhantomReference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstrumentationFilter {

	/**
	 * Any class assignable to one of these types, such as a subclass or an implementor, is
	 * answered true.
	 */
	private static Class[] exemptTypes;
	private static String[] exemptNames;
	private static String[] exemptSimpleNames;
	private static String[] exemptPackagePrefixes;
	private static String[] excludedPatternSources;
	private static Pattern excludedPattern;


	private Set<String> emptyExcludedSet = Collections.emptySet();
	private Set<String> emptyIncludedSet = Collections.emptySet();

	/**
	 * Each instance has its own prefix sets, which start empty. A setter swaps a whole set
	 * atomically, so a reader sees either the old set or the new one.
	 */
	private AtomicReference<Set<String>> excludedPrefixes =
		new AtomicReference<Set<String>>(emptyExcludedSet);
	private AtomicReference<Set<String>> includedPrefixes =
		new AtomicReference<Set<String>>(emptyIncludedSet);
	/**
	 * These caches are static and shared by all instances. Keys are classes and the value is
	 * always cacheMarker, so only whether a key is present matters.
	 */
	private static ConcurrentMap<Class, Object> nonInstrumentableCache;
	private static ConcurrentMap<Class, Object> instrumentableCache;
	private static Object cacheMarker;
	private AgentLogger log;

	/**
	 * These are trace prefixes: index 0 is used for a newly cached false answer and index 1 for a
	 * newly cached true answer.
	 */
	private static final String[] logMessages = {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
	};

	static {
		exemptTypes = new Class[15];
		exemptTypes[0] = StackTraceElement.class;
		exemptTypes[1] = Throwable.class;
		exemptTypes[2] = String.class;
		exemptTypes[3] = Number.class;
		exemptTypes[4] = Boolean.class;
		exemptTypes[5] = AtomicBoolean.class;
		exemptTypes[6] = StringBuilder.class;
		exemptTypes[7] = StringBuffer.class;
		exemptTypes[8] = WeakReference.class;
		exemptTypes[9] = SoftReference.class;
		exemptTypes[10] = PhantomReference.class;
		exemptTypes[11] = AtomicReference.class;
		exemptTypes[12] = ReferenceMap.class;
		exemptTypes[13] = Map.class;
		exemptTypes[14] = Collection.class;		
		
		
		exemptNames = new String[1];
		exemptNames[0] = xorDecode(toXorChars(""));

		exemptSimpleNames = new String[4];
		exemptSimpleNames[0] = xorDecode(toXorChars(""));
		exemptSimpleNames[1] = xorDecode(toXorChars(""));
		exemptSimpleNames[2] = xorDecode(toXorChars(""));
		exemptSimpleNames[3] = xorDecode(toXorChars(""));

		exemptPackagePrefixes = new String[1];
		exemptPackagePrefixes[0] = xorDecode(toXorChars(""));

		excludedPatternSources = new String[23];
		excludedPatternSources[0] = xorDecode(toXorChars(""));
		excludedPatternSources[1] = xorDecode(toXorChars(""));
		excludedPatternSources[2] = xorDecode(toXorChars(""));
		excludedPatternSources[3] = xorDecode(toXorChars(""));
		excludedPatternSources[4] = xorDecode(toXorChars(""));
		excludedPatternSources[5] = xorDecode(toXorChars(""));
		excludedPatternSources[6] = xorDecode(toXorChars(""));
		excludedPatternSources[7] = xorDecode(toXorChars(""));
		excludedPatternSources[8] = xorDecode(toXorChars(""));
		excludedPatternSources[9] = xorDecode(toXorChars(""));
		excludedPatternSources[10] = xorDecode(toXorChars(""));
		excludedPatternSources[11] = xorDecode(toXorChars(""));
		excludedPatternSources[12] = xorDecode(toXorChars(""));
		excludedPatternSources[13] = xorDecode(toXorChars(""));
		excludedPatternSources[14] = xorDecode(toXorChars(""));
		excludedPatternSources[15] = xorDecode(toXorChars(""));
		excludedPatternSources[16] = xorDecode(toXorChars(""));
		excludedPatternSources[17] = xorDecode(toXorChars(""));
		excludedPatternSources[18] = xorDecode(toXorChars(""));
		excludedPatternSources[19] = xorDecode(toXorChars(""));
		excludedPatternSources[20] = xorDecode(toXorChars(""));
		excludedPatternSources[21] = xorDecode(toXorChars(""));
		excludedPatternSources[22] = xorDecode(toXorChars(""));

		// Copying the sources into a set drops duplicates before they are combined into one
		// pattern.
		Set<String> excludedPatternSourcesSet = new HashSet<String>();
		for (String s: excludedPatternSources) {
			excludedPatternSourcesSet.add(s);
		}

		excludedPattern = StringPatterns.buildPattern(excludedPatternSourcesSet, false);
		nonInstrumentableCache = new ReferenceMap<Class, Object>();
		instrumentableCache = new ReferenceMap<Class, Object>();
		cacheMarker = new Object();
	}

	InstrumentationFilter(final AgentLogger log) {
		this.log = log;		
	}

	/**
	 * The set must not be null, because isInstrumentable iterates over it. A class whose answer is
	 * already cached keeps that answer after the set changes.
	 */
	public void setExcludedPrefixes(Set<String> s) {
		excludedPrefixes.set(s);
	}

	/**
	 * The set must not be null, because isInstrumentable calls size() on it. Cached answers are
	 * not revisited after a change.
	 */
	public void setIncludedPrefixes(Set<String> s) {
		includedPrefixes.set(s);
	}
	
	public boolean isInstrumentable(Class c) {
		boolean result = false;
		
		// The name is read before the cache lookup, so a null class throws here.
		String className = c.getName();
		String packageName = StringUtils.getPackageName(className);

		if (instrumentableCache.containsKey(c)) {
			return true;
		} else if (nonInstrumentableCache.containsKey(c)) {
			return false;
		}
		try {
			for (Class exemptType : exemptTypes) {
				if (exemptType.isAssignableFrom(c)) {
					result = true;
					return result;
				}
			}
			for (String name : exemptNames) {
				if (className.equals(name)) {
					result = true;
					return result;
				}
			}
			for (String simpleName : exemptSimpleNames) {
				// This compares the whole package name for equality, unlike the prefix loop below.
				if (packageName.equals(simpleName)) {
					result = true;
					return result;
				}
			}
			for (String prefix : exemptPackagePrefixes) {
				if (packageName.startsWith(prefix)) {
					result = true;
					return result;
				}
			}
			//Included prefixes override all exclusions.
			Set<String> inclusions = includedPrefixes.get();
			// Prefixes match against the full class name and ignore package boundaries. For
			// example, a prefix "com.a" also accepts "com.ab.X".
			if (inclusions.size() > 0) {
				for (String s : inclusions) {
					if (className.startsWith(s)) {
						result = true;
						return result;
					}
				}
			}
			Matcher excludePatternMatch = excludedPattern.matcher(className);
			// matches() requires the entire class name to fit the pattern, not just a part of it.
			if (excludePatternMatch.matches()) {
				result = false;
				return result;
			}
			Set<String> localExcludedPrefixes = excludedPrefixes.get();
			for (String s : localExcludedPrefixes) {
				if (className.startsWith(s)) {
					result = false;
					return result;
				}
			}
			// A class that no rule catches is instrumentable by default.
			result = true;
			return result;
		} finally {
			// This block runs on every return path. putIfAbsent returns null only to the call that
			// inserted the entry, so each class is trace-logged once even when threads race.
			if (result) {
				if (instrumentableCache.putIfAbsent(c, cacheMarker) == null) {
					if (log.isTraceEnabled()) {
						log.trace(logMessages[1] + c);
					}
				}
			} else {
				if (nonInstrumentableCache.putIfAbsent(c, cacheMarker) == null) {
					if (log.isTraceEnabled()) {
						log.trace(logMessages[0] + c);
					}
				}
			}
		}		
	}

	  /**
	   * Only an array of length 1 is changed, by XOR with 28. Because xorDecode then applies key
	   * 27 at index 0, that character ends up XORed with 28 ^ 27 = 7.
	   */
	  private static char[] toXorChars(String encoded) {
		  char[] chars = encoded.toCharArray();

			//Single-character inputs get their first char flipped here.
			if (chars.length == 1) {
				chars[0] = (char)(chars[0] ^ 28);
			}

		  return chars;
	  }

	  /**
	   * Each character is XORed in place with a key chosen by its index modulo 5 (27, 116, 22, 93,
	   * 28). For example, index 7 gives 7 % 5 = 2, so key 22. The caller's array is overwritten,
	   * and the interned result lets equal strings share one instance.
	   */
	  private static String xorDecode(char[] encoded) {
		  
		  
		  for (int i = 0, l = encoded.length; i < l; i++) {
			  int xorDigit = 0;
			  switch (i % 5) {
			  case 0:
				  xorDigit = 27;
				  break;
			  case 1:
				  xorDigit = 116;
				  break;
			  case 2:
				  xorDigit = 22;
				  break;
			  case 3:
				  xorDigit = 93;
				  break;
			  case 4:
			  default:
				  xorDigit = 28;
				  break;
			  }
			  encoded[i] = (char)(encoded[i] ^ xorDigit);
		  }
		  
		  return new String(encoded).intern();
	  }

}
