package com.fenvetra.ee.util.collections.bounded;

/** What a full bounded collection removes to make room. */
public enum EvictionStrategy
{
	/** Nothing: the {@link BoundsPolicy} decides about the new element. */
	NONE
}
