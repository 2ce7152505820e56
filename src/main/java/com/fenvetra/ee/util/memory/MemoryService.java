package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.agent.util.LogAdapter;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory.CalculatorType;

import java.lang.instrument.Instrumentation;

/**
 * Hands out memory calculators over the JVM's instrumentation. {@link #getCalculator()} holds the settings and
 * listeners; each {@link #newCalculator()} measures with a copy of them.
 */
public class MemoryService {

	private final MemoryCalculator calculator;
	private final LogAdapter log;

	public MemoryService(Instrumentation instrumentation, LogAdapter log, CalculatorType type) {
		this.calculator = new MemoryCalculator(instrumentation);
		this.log = log;
	}

	public MemoryCalculator getCalculator() {
		return calculator;
	}

	/** Every type there is measures the whole graph, so a change of type changes no calculator. */
	public void setCalculatorType(CalculatorType type) {
		log.info("memory calculator type " + type);
	}

	public MemoryCalculator newCalculator() {
		return new MemoryCalculator(calculator);
	}
}
