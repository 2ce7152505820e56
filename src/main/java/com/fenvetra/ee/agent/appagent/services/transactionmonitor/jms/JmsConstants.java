/*
 * Defines eleven property key constants and a map from a second group of names to them.
 * allPropertyNames exposes the map's keys, and JmsClassFilter reads it to build its excluded
 * prefixes. Constants and map entries are built in the static initialisers through a local XOR
 * routine.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class JmsConstants {
	public static final String  PROPERTY_KEY_1 = decodeString(prepareChars(""));
	public static final String  PROPERTY_KEY_2 = decodeString(prepareChars(""));
	public static final String  PROPERTY_KEY_3 = decodeString(prepareChars(""));
	public static final String  PROPERTY_KEY_4 = decodeString(prepareChars(""));
	public static final String  PROPERTY_KEY_5 = decodeString(prepareChars(""));
	public static final String  PROPERTY_KEY_6 = decodeString(prepareChars(""));
	public static final String  PROPERTY_KEY_7 = decodeString(prepareChars(""));
	public static final String  PROPERTY_KEY_8 = decodeString(prepareChars(""));
	public static final String  PROPERTY_KEY_9 = decodeString(prepareChars(""));
	public static final String  PROPERTY_KEY_10 = decodeString(prepareChars(""));
	public static final String  PROPERTY_KEY_11 = decodeString(prepareChars(""));
	
	public static Map<String,String> propertyNames = new HashMap<String,String>();
	/**
	 * Replaced at the end of the static block by the map's key set, so this starting set is
	 * discarded.
	 */
	public static Collection<String> allPropertyNames = new HashSet<String>();
	static {
		// A repeated key replaces the earlier entry, so the map can end with fewer than eleven
		// entries.
		propertyNames.put(decodeString(prepareChars("")),PROPERTY_KEY_1);
		propertyNames.put(decodeString(prepareChars("")),PROPERTY_KEY_2);
		propertyNames.put(decodeString(prepareChars("")),PROPERTY_KEY_3);
		propertyNames.put(decodeString(prepareChars("")),PROPERTY_KEY_4);
		propertyNames.put(decodeString(prepareChars("")),PROPERTY_KEY_5);
		propertyNames.put(decodeString(prepareChars("")),PROPERTY_KEY_6);
		propertyNames.put(decodeString(prepareChars("")),PROPERTY_KEY_7);
		propertyNames.put(decodeString(prepareChars("")),PROPERTY_KEY_8);
		propertyNames.put(decodeString(prepareChars("")),PROPERTY_KEY_9);
		propertyNames.put(decodeString(prepareChars("")),PROPERTY_KEY_10);
		propertyNames.put(decodeString(prepareChars("")),PROPERTY_KEY_11);
		// keySet returns a live view: later changes to propertyNames show here, removals here
		// remove map entries, and add throws UnsupportedOperationException.
		allPropertyNames = propertyNames.keySet();
	}
	private static char[] prepareChars(String str) {
        char[] out = str.toCharArray();
        // A one-character input is XORed with 50 and then, at index 0, with 72 in decodeString.
        if (out.length == 1) {
            out[0] ^= 50;
        }
        return out;
    }

    private static String decodeString(char[] data) {
        char[] buffer = data;
        // XOR key by i % 5, for example 39 at index 2 or 7. The array is changed in place and the
        // result is interned.
        for (int i = 0, length = buffer.length; i < length; i++) {
            switch (i % 5) {
                case 0: {
                    buffer[i] ^= 72;
                    break;
                }
                case 1: {
                    buffer[i] ^= 38;
                    break;
                }
                case 2: {
                    buffer[i] ^= 39;
                    break;
                }
                case 3: {
                    buffer[i] ^= 121;
                    break;
                }
                default: {
                    buffer[i] ^= 50;
                    break;
                }
            }
        }
        return new String(buffer).intern();
    }
}
