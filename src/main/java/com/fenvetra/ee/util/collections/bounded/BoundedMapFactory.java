package com.fenvetra.ee.util.collections.bounded;

import com.fenvetra.ee.util.logging.AgentLogger;
import org.apache.log4j.Logger;

/**
 * Bound settings shared by bounded collections: maximum size, {@link BoundsPolicy} and eviction strategy. A full
 * collection asks its factory, through {@link #admitBeyondBound(Object)}, whether it may take one more element.
 * A policy set with {@link #setDefaultBoundsPolicy(BoundsPolicy)} overrides every factory's own until reset with null.
 */
public class BoundedMapFactory
{
	public static final Logger eventHandler = Logger.getLogger(BoundedMapFactory.class);

	/** Refuses elements beyond the bound; its collections carry their own size. */
	public static final BoundedMapFactory DEFAULT = new BoundedMapFactory(BoundedCollectionType.MAP, 0,
			BoundsPolicy.REJECT_IF_BOUND_EXCEEDED, EvictionStrategy.NONE);

	private static volatile DropListener tracker;

	private static volatile BoundsPolicy defaultBoundsPolicy;

	protected int maxCacheSize;

	protected int reclamationThreshold;

	private final BoundedCollectionType type;

	private final EvictionStrategy strategy;

	private volatile BoundsPolicy boundsPolicy;

	private volatile AgentLogger boundsLogger;

	private volatile boolean boundsReported;

	public BoundedMapFactory(BoundedCollectionType type, int maxCacheSize, BoundsPolicy policy, EvictionStrategy strategy)
	{
		this.type = type;
		this.maxCacheSize = maxCacheSize;
		this.boundsPolicy = policy;
		this.strategy = strategy;
	}

	/** Told of every element a collection refuses. */
	public static void setTracker(DropListener dropTracker)
	{
		tracker = dropTracker;
	}

	public static void setDefaultBoundsPolicy(BoundsPolicy policy)
	{
		defaultBoundsPolicy = policy;
	}

	/** The policy of that name in any case, or null. */
	public static BoundsPolicy parseBoundsPolicy(String name)
	{
		for (BoundsPolicy policy : BoundsPolicy.values())
		{
			if (policy.name().equalsIgnoreCase(name.trim()))
				return policy;
		}
		return null;
	}

	/** Warned the first time a collection of this factory exceeds its bound. */
	public void setBoundsLogger(AgentLogger logger)
	{
		boundsLogger = logger;
	}

	public void setMaxCacheSize(int maxCacheSize)
	{
		this.maxCacheSize = maxCacheSize;
	}

	public void setBoundsPolicy(BoundsPolicy policy)
	{
		boundsPolicy = policy;
	}

	/**
	 * Called by a full collection before it takes one more element: reports the bound as exceeded and says whether
	 * the policy in force lets the element in. A refused element goes to the tracker.
	 */
	public boolean admitBeyondBound(Object element)
	{
		BoundsPolicy policy = defaultBoundsPolicy != null ? defaultBoundsPolicy : boundsPolicy;
		if (!checkBounds(policy) || policy == BoundsPolicy.WARN_IF_BOUND_EXCEEDED)
			return true;
		DropListener dropTracker = tracker;
		if (dropTracker != null)
			dropTracker.elementDropped(element);
		return false;
	}

	/** Reports that a collection exceeded its bound; true when the policy is to be applied. */
	protected boolean checkBounds(BoundsPolicy policy)
	{
		AgentLogger logger = boundsLogger;
		if (!boundsReported && logger != null)
			logger.warn("bound exceeded: " + this);
		boundsReported = true;
		return true;
	}

	public String getTarget()
	{
		return null;
	}

	public String getCategory()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return type + " " + maxCacheSize + " " + boundsPolicy + " " + strategy;
	}
}
