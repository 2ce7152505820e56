/*
 * Answers exact, prefix and suffix membership questions by scanning a fixed string array in order,
 * and checks the trie and hash matchers against that scan. The constructors copy the input into
 * items and fix count, and the three matches methods loop over items up to count, returning on the
 * first hit. selfTest builds random source strings with the shared Random and the alphabet and
 * symbols tables, runs the same inputs through all three matchers and prints a line for each
 * disagreement. The label strings and both tables come from decodeChars feeding decodeString
 * during class initialization.
 */
package com.fenvetra.ee.agent.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Random;

/**
 * String matching based on a brute force search through an array.
 */
public class ArrayStringMatcher implements StringSearchable, CollectionMatcher
{
    private final String[] items;
    private final int count;
    private static final char[] alphabet;
    private static final char[] symbols;
    private static final Random random;
    /**
     * Labels for selfTest output, picked by fixed index there; index 0 is printed when every check
     * agrees and index 4 before the source dump.
     */
    private static final String[] decodedStrings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};
    
	static {
		// Static initializers run in textual order, so decodedStrings above is filled before these
		// tables; randomString needs both tables and random set before selfTest draws from them.
		alphabet = decodeString(decodeChars("")).toCharArray();
		symbols = decodeString(decodeChars("")).toCharArray();
		random = new Random();
	}

    /**
     * count comes from the collection's size and toArray fills a new array, so later changes to
     * the collection do not reach the matcher.
     */
    public ArrayStringMatcher(final Collection<String> collection) {
        this.count = collection.size();
        this.items = collection.toArray(new String[0]);
    }
    
    public ArrayStringMatcher(final String[] arr) {
        this.count = arr.length;
        this.items = new String[this.count];
        // Copies the array so that later writes to the caller's array do not change what this
        // matcher holds.
        System.arraycopy(arr, 0, this.items, 0, this.count);
    }
    
    /**
     * Returns true if any stored item equals matchee; with zero items it returns false without
     * touching matchee, otherwise a null matchee throws NullPointerException. When
     * AgentFlags.shortCircuit is set, the loop stops after the first item.
     */
    public boolean matchesExact(final String matchee) {
		boolean bl = AgentFlags.shortCircuit;
		for (int i = 0; i < this.count; ++i) {
			if (matchee.equals(this.items[i])) {
				return true;
			}
			if (!bl) {
				continue;
			}
			break;
		}
		return false;
    }
    
    public boolean matchesPrefix(final String matchee) {
		boolean bl = AgentFlags.shortCircuit;
		for (int i = 0; i < this.count; ++i) {
			// Tests whether matchee starts with a stored item, not the reverse: items {"ab"} match
			// "abc" but not "a".
			if (matchee.startsWith(this.items[i])) {
				return true;
			}
			if (!bl) {
				continue;
			}
			break;
		}
		return false;
    }
    
    public boolean matchesSuffix(final String matchee) {
		boolean bl = AgentFlags.shortCircuit;
		for (int i = 0; i < this.count; ++i) {
			// Same scan as matchesPrefix, but it tests the end of matchee.
			if (matchee.endsWith(this.items[i])) {
				return true;
			}
			if (!bl) {
				continue;
			}
			break;
		}
		return false;
    }
    
    /**
     * Compares the trie and hash matchers against this one on random input and prints any mismatch.
     */
    public static void selfTest(final String[] args) {
		boolean bl = AgentFlags.shortCircuit;
        final String[] src = new String[1000];
        final int start = src.length / 2;
        // First half of src: random strings of length 1 to 20 drawn from alphabet.
        for (int i = 0; i < start; ++i) {
            src[i] = randomString(ArrayStringMatcher.random.nextInt(20) + 1, ArrayStringMatcher.alphabet);
			if (!bl) {
				continue;
			}
			AgentFlags.toggled = !AgentFlags.toggled;
			break;
		}
        // Second half reuses earlier strings so that stored items overlap: a string of length 1 is
        // copied, and a longer one is cut to a prefix of length 1 to length-1, e.g. length 5 gives
        // nextInt(4)+1, so 1 to 4.
        for (int i = start; i < src.length; ++i) {
            final String str = src[ArrayStringMatcher.random.nextInt(start)];
            if (str.length() == 1) {
                src[i] = str;
				if (bl) {
					src[i] = str.substring(0, ArrayStringMatcher.random.nextInt(str.length() - 1) + 1);
				}
            }
            else {
				src[i] = str.substring(0, ArrayStringMatcher.random.nextInt(str.length() - 1) + 1);
			}
			if (!bl) {
				continue;
			}
			break;
		}
        // Arrays.asList writes through to its array, so this shuffles src itself.
        Collections.shuffle(Arrays.asList(src));
        final String[] testSet = new String[5000];
		for (int k = 0; k < testSet.length; ++k) {
            // Each test input is a stored string, a stored string plus 10 symbols, 10 symbols plus
            // a stored string, or 100 symbols only; the forms with added symbols exercise prefix
            // and suffix matching.
            switch (ArrayStringMatcher.random.nextInt(4)) {
				case 0: {
					testSet[k] = src[ArrayStringMatcher.random.nextInt(src.length)];
					if (!bl) {
						break;
					}
				} 
				case 1: {
					testSet[k] = src[ArrayStringMatcher.random.nextInt(src.length)] + randomString(10, ArrayStringMatcher.symbols);
					if (!bl) {
						break;
					}
				} 
				case 2: {
					testSet[k] = randomString(10, ArrayStringMatcher.symbols) + src[ArrayStringMatcher.random.nextInt(src.length)];
					if (!bl) {
						break;
					}
				} 
				case 3: {
					testSet[k] = randomString(100, ArrayStringMatcher.symbols);
				} break;
			}
			if (bl) {
				break;
			}
		}
        final ArrayStringMatcher mapArr = new ArrayStringMatcher(src);
        final TrieStringMatcher trie = new TrieStringMatcher(src);
        final HashStringMatcher hashMatch = new HashStringMatcher(src);
        boolean valid = true;
        String[] src2 = testSet;
        int i = src2.length;
        int j = 0;
        // The array scan is the reference; each disagreement prints the other matcher's class
        // name, the input and both results, and clears valid.
        while (j < i) {
            String candidate = src2[j];
            boolean b1 = mapArr.matchesExact(candidate);
            boolean b2 = trie.matchesExact(candidate);
            if (b1 != b2) {
                System.out.println(trie.getClass().getSimpleName() + decodedStrings[3] + candidate + decodedStrings[5] + b1 + decodedStrings[1] + b2 + "");
                valid = false;
            }
            j++;
            if (!bl) continue; break;
        }
        src2 = testSet;
        i = src2.length;
		j = 0;
        while (j < i) {
            String candidate = src2[j];
            boolean b1 = mapArr.matchesPrefix(candidate);
            boolean b2 = trie.matchesPrefix(candidate);
            if (b1 != b2) {
                System.out.println(trie.getClass().getSimpleName() + decodedStrings[6] + candidate + decodedStrings[5] + b1 + decodedStrings[1] + b2 + "");
                valid = false;
            }
            j++;
            if (!bl) continue; break;
        }
        src2 = testSet;
        i = src2.length;
		j = 0;
        while (j < i) {
            String candidate = src2[j];
            boolean b1 = mapArr.matchesExact(candidate);
            boolean b2 = hashMatch.matchesExact(candidate);
            if (b1 != b2) {
                System.out.println(hashMatch.getClass().getSimpleName() + decodedStrings[3] + candidate + decodedStrings[5] + b1 + decodedStrings[1] + b2 + "");
                valid = false;
            }
            j++;
            if (!bl) continue; break;
        }
        src2 = testSet;
        i = src2.length;
		j = 0;
        // The hash matcher is compared on exact and suffix matches, the trie on exact and prefix
        // matches.
        while (j < i) {
            String candidate = src2[j];
            boolean b1 = mapArr.matchesSuffix(candidate);
            boolean b2 = hashMatch.matchesSuffix(candidate);
            if (b1 != b2) {
                System.out.println(hashMatch.getClass().getSimpleName() + decodedStrings[2] + candidate + decodedStrings[5] + b1 + decodedStrings[1] + b2 + "");
                valid = false;
            }
            j++;
            if (!bl) continue; break;
        }
        // On any mismatch the whole source set is printed so the failing data can be rerun, and
        // the method returns before printing the final label.
        if (!valid) {
            System.out.println(decodedStrings[4]);
			src2 = src;
			i = src2.length;
			j = 0;
            while (j < i) {
                final String str2 = src2[j];
                System.out.println(str2);
                 ++j;
				if (!bl) {
					continue;
				}
				break;
			}
            System.out.println("");
			if (!bl) {
				return;
			}
		}
        System.out.println(decodedStrings[0]);
    }
    
    /**
     * Builds len characters, each chosen uniformly from alpha; len 0 gives an empty string.
     */
    private static String randomString(final int len, final char[] alpha) {
		boolean bl = AgentFlags.shortCircuit;
        final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; ++i) {
			sb.append(alpha[ArrayStringMatcher.random.nextInt(alpha.length)]);
			if (bl) {
				break;
			}
		}
        return sb.toString();
    }
	
    static private char[] decodeChars(String str) {
		final char[] arr = str.toCharArray();
		// Only a one-character array gets this extra XOR with 99; decodeString then XORs index 0
		// with 63, so that char ends up XORed with 92 overall.
		if (arr.length == 1) {
			char b = arr[0];
			char k = 99;
			b = (char)(b ^ k);
			arr[0] = b;
		}
		return arr;
	}

	static private String decodeString(char[] arr) {
		for (int i = 0; i < arr.length; ++i) {
			char b = arr[i];
			char k = 99;
			// The key cycles every five positions through 63, 59, 99, 37, 99; e.g. index 7 gives 7
			// % 5 = 2 and key 99. The array is changed in place and the result is interned.
			switch (i % 5) {
				default: k = 99; break;
				case 0: k = 63; break;
				case 1: k = 59; break;
				case 2: k = 99; break;
				case 3: k = 37; break;
			}
			b = (char)(b ^ k);
			arr[i] = b;
		}
		return new String(arr).intern();
	}

}
