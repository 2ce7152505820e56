package com.fenvetra.ee.util.memory;

/** Told when a {@link MemoryCalculator} stops measuring an object before the end because a limit was reached. */
public interface MemoryAlertListener {

	void memoryAlert(String name, String message);
}
