package com.fenvetra.ee.util.collections.bounded;

/** Told of each element that a bounded collection refused under its bounds policy. */
public interface DropListener
{
	void elementDropped(Object element);
}
