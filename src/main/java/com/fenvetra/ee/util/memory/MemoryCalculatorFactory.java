package com.fenvetra.ee.util.memory;

/** The kinds of {@link MemoryCalculator} a {@link MemoryService} can be set to. */
public class MemoryCalculatorFactory {

	/** ADVANCED measures the whole graph of objects reachable from the measured one. */
	public enum CalculatorType {
		ADVANCED
	}
}
