/*
 * Holds one aggregated metric reading: a primary value plus min, max, current, sum, count, group
 * count, standard deviation and an occurrence count, all plain mutable fields. Each constructor
 * fills a different subset of the fields and leaves the rest at their Java defaults. getTypedValue
 * selects one long field by FunctionType and falls back to the primary value. equals and hashCode
 * cover every instance field, and toString builds its text from labels that are unmasked once when
 * the class is initialised.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.FunctionType;
import com.fenvetra.ee.util.DoubleBits;
import com.fenvetra.ee.util.collections.DoubleComparisons;

import java.io.Serializable;

public class MetricValue implements Serializable  {
	private static final long serialVersionUID = 1L;
		
	/**
	 * Fallback result of getTypedValue when the requested type is null or has no case of its own.
	 */
	private long value;
	private long min;
	private long max;
	private long current;
	private long sum;
	private long count;
    /**
     * Stays false unless a constructor argument or setUseRange sets it; the six-argument
     * constructor always sets it to true.
     */
    private boolean useRange;
	private long groupCount;
	private double standardDeviation;
	private int occurances;

	// Labels used by toString, stored XOR-masked
	private static final String[] STRINGS = {
			unmask(""),
			unmask(""),
			unmask(""),
			unmask(""),
			unmask(""),
			unmask(""),
			unmask("")
	};

	/**
	 * Each character is XORed with one of five keys, chosen by its position modulo 5, so positions
	 * 0 and 5 use the same key; running the result through again restores the input because XOR
	 * undoes itself. The result is interned, so equal labels share one String instance.
	 */
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 4; break;
				case 1: key = 67; break;
				case 2: key = 20; break;
				case 3: key = 61; break;
				default: key = 30; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}


	public MetricValue() {
	}

	/**
	 * Sets only value and count; min, max, current, sum, group count and occurrences stay 0, and
	 * useRange stays false.
	 */
	public MetricValue(long aValue, long count) {
		value = aValue;
		this.count = count;
	}

	public MetricValue(long aValue) {
		// Gives min = max = 0 and useRange false; the five-argument constructor then adds a
		// standard deviation of 0.0.
		this(aValue, 0, 0, false);
	}
	public MetricValue(long aValue, long aMin, long aMax, boolean aUseRange) {
		this(aValue, aMin, aMax, aUseRange, 0.0);
	}

	public MetricValue(long aValue, long aMin, long aMax, boolean aUseRange, double standardDeviation) {
		value = aValue;
		min = aMin;
		max = aMax;
		useRange = aUseRange;
		this.standardDeviation = standardDeviation;
	}

	/**
	 * The only constructor that sets current and sum.
	 */
	public MetricValue(long aValue, long aMin, long aMax, long current, long sum, long count) {
		value = aValue;
		min = aMin;
		max = aMax;
		this.current = current;
		this.sum = sum;
		this.count = count;
		useRange = true;
	}

	/**
	 * Copies all ten instance fields, so copy() returns an object that equals its source.
	 */
	public MetricValue(MetricValue metric)
	{
		count = metric.count;
		current = metric.current;
		max = metric.max;
		min = metric.min;
		occurances = metric.occurances;
		standardDeviation = metric.standardDeviation;
		sum = metric.sum;
		useRange = metric.useRange;
		value = metric.value;
		groupCount = metric.groupCount;
	}

	public long getValue() {
		return value;
	}
	public void setValue(long aValue) {
		value = aValue;
	}
	public long getMin() {
		return min;
	}
	public void setMin(long min) {
		this.min = min;
	}
	public long getMax() {
		return max;
	}
	public void setMax(long max) {
		this.max = max;
	}

	public long getCurrent() {
		return current;
	}
	public void setCurrent(long current) {
		this.current = current;
	}
	public long getSum() {
		return sum;
	}
	public void setSum(long sum) {
		this.sum = sum;
	}
	public long getCount() {
		return count;
	}
	public long getGroupCount() {
		return groupCount;
	}
	public void setGroupCount(long groupCount) {
		this.groupCount = groupCount;
	}
	public void setCount(long count) {
		this.count = count;
	}
	public boolean isUseRange() {
		return useRange;
	}
	public void setUseRange(boolean useRange) {
		this.useRange = useRange;
	}

	public String toString() {
            // The labels are taken out of array order (2, 6, 3, 0, 5, 1, 4), and current, useRange
            // and groupCount do not appear in the text.
            return STRINGS[2] + value +
                   STRINGS[6] + min +
                   STRINGS[3] + max +
                   STRINGS[0] + sum +
                   STRINGS[5] + count +
                   STRINGS[1] + this.getStandardDeviation() +
                   STRINGS[4] + this.getOccurances();

	}
        public void setStandardDeviation(double standardDeviation) {
            this.standardDeviation = standardDeviation;
        }

        public double getStandardDeviation() {
            return standardDeviation;
        }
        public int getOccurances() {
            return occurances;
        }

        public void setOccurances(int occurances) {
            this.occurances = occurances;
        }

        public MetricValue copy()
        {
            return new MetricValue(this);
        }

        public long getTypedValue(FunctionType wantedType)
        {
			// A null type, or any constant without its own case, yields value; for example Max
			// yields max and Sum yields sum.
			if(wantedType != null)
			{
				switch (wantedType)
				{
				    case Sum:           return getSum();
                    case Current:       return getCurrent();
				    case Count:         return getCount();
					case GroupCount:    return getGroupCount();
					case Min:           return getMin();
					case Max:           return getMax();
                    default:            return getValue();
				}
			}
			return getValue();
        }

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;

		if (!(o instanceof MetricValue))
			return false;

		MetricValue mv = (MetricValue) o;

		return this.value == mv.value
				&& this.min == mv.min
				&& this.max == mv.max
				&& this.current == mv.current
				&& this.sum == mv.sum
				&& this.count == mv.count
				&& this.useRange == mv.useRange
				&& DoubleComparisons.areEqual(this.standardDeviation, mv.standardDeviation)
				&& this.occurances == mv.occurances
				&& this.groupCount == mv.groupCount;
	}

	@Override
	public int hashCode() {
		// Folds each long into an int by XORing its high 32 bits onto its low ones, e.g. value =
		// 1L << 32 contributes 1, then mixes each field in by multiplying the running result by
		// 31.
		int result = (int)(value ^ (value >>> 32));
		result = 31 * result + (int)(min ^ (min >>> 32));
		result = 31 * result + (int)(max ^ (max >>> 32));
		result = 31 * result + (int)(current ^ (current >>> 32));
		result = 31 * result + (int)(sum ^ (sum >>> 32));
		result = 31 * result + (int)(count ^ (count >>> 32));
		result = 31 * result + (useRange ? 1 : 0);
		result = 31 * result + (int)(groupCount ^ (groupCount >>> 32));

		// The standard deviation is turned into its long bit pattern and then folded the same way
		// as the long fields.
		long temp = DoubleBits.toLongBits(standardDeviation);
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		result = 31 * result + occurances;

		return result;
	}
}
