/*
 * Computes how far a buffer's capacity should grow: the step is the current capacity times the
 * growth fraction, clamped between minimum and maximum, and the result never falls below what the
 * caller needs. Assertion messages come from the messages array, which static blocks fill through
 * decodeString when the class loads.
 */
package com.fenvetra.ee.agent.util;

public final class CapacityPolicy implements GrowthPolicy
{
    /** Default minimum growth step 
	 */
    public static final int DEFAULT_MIN = 10;
    
    /** Default maximum growth step 
	 */
    public static final int DEFAULT_MAX = Integer.MAX_VALUE;
    
    /** 
	 * Default growth factor 
	 */
    public static final float DEFAULT_GROWTH = 1.5f;
    
    public final int minimum;
    public final int maximum;
    public final float growthFactor;
    
    public CapacityPolicy() {
        this(DEFAULT_MIN, DEFAULT_MAX, DEFAULT_GROWTH);
    }
    
    public CapacityPolicy(final int min, final int max, final float growth) {
        // These checks run only with assertions enabled, and a message is built only when its
        // check fails; without assertions, bad arguments are stored unchecked.
        assert (min >= 1) : messages[4];
        assert (max >= min) : messages[5];
        assert (growth >= 1.0f) : messages[2] + growth + messages[3];
        this.minimum = min;
        this.maximum = max;
        // Stores only the fraction added per step, so the default 1.5 is kept as 0.5.
        this.growthFactor = growth - 1.0f;
    }
    
    public int nextCapacity(final int current, final int required, final int additional) {
        assert (required + (long)additional <= Integer.MAX_VALUE) : messages[1] + (required + additional) + "";
        // With the defaults, current 100 gives next 50, inc 50 and result 150, while current 4
        // gives next 2, raised to inc 10, so 14; if required plus additional is 200, that wins.
        // The long casts cap current + inc at Integer.MAX_VALUE instead of overflowing.
        final int next = (int)Math.min((long)(current * this.growthFactor), Integer.MAX_VALUE);
        int inc = Math.min(this.maximum, Math.max(this.minimum, next));
        return Math.max(required + additional, (int)Math.min((long)current + inc, Integer.MAX_VALUE));
    }
    
    /**
     * Checks only when assertions are enabled; otherwise the value is returned as is.
     */
    public int requireNonNegative(final int value) {
        assert (value >= 0) : messages[0];
        return value;
    }
	static private final String[] messages;
	static {
		// This block runs first in textual order, so the array exists before the blocks below fill
		// slots 0 to 5.
		messages = new String[6];
	}
	static {
		CapacityPolicy.messages[0] = (String)decodeString("".toCharArray()).intern();
	}
	static {
		CapacityPolicy.messages[1] = (String)decodeString("".toCharArray()).intern();
	}
	static {
		CapacityPolicy.messages[2] = (String)decodeString("".toCharArray()).intern();
	}
	static {
		CapacityPolicy.messages[3] = (String)decodeString("".toCharArray()).intern();
	}
	static {
		CapacityPolicy.messages[4] = (String)decodeString("".toCharArray()).intern();
	}
	static {
		CapacityPolicy.messages[5] = (String)decodeString("".toCharArray()).intern();
	}

	/**
	 * XORs each char in place with a key picked by index mod 5 (8, 35, 115, 82, 102), e.g. index 6
	 * uses key 35.
	 */
	static private String decodeString(char[] arr) {
		for (int i = 0; i < arr.length; ++i) {
			char b = arr[i];
			char k = 102;
			switch (i % 5) {
				default: k = 102; break;
				case 0: k = 8; break;
				case 1: k = 35; break;
				case 2: k = 115; break;
				case 3: k = 82; break;
			}
			b = (char)(b ^ k);
			arr[i] = b;
		}
		return new String(arr).intern();
	}

}
