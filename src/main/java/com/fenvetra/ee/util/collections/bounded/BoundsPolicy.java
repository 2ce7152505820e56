package com.fenvetra.ee.util.collections.bounded;

/** What a bounded collection does with an element that would take it past its bound. */
public enum BoundsPolicy
{
	/** Refuse the element and report it as dropped. */
	REJECT_IF_BOUND_EXCEEDED,

	/** Accept the element and log a warning when the bound is first passed. */
	WARN_IF_BOUND_EXCEEDED
}
