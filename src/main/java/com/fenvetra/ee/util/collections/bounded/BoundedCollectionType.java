package com.fenvetra.ee.util.collections.bounded;

/** The kind of collection a {@link BoundedMapFactory} sets bounds for. */
public enum BoundedCollectionType
{
	MAP
}
