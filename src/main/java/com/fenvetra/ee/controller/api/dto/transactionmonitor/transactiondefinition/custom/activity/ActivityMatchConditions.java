/*
 * Holds a pair of arrays, method-invocation match conditions and activity rules, and gives them
 * value equality with a lazily cached hash. Each setter clears hashComputed, so the next hashCode
 * call recomputes from the current arrays. The cache fields also have public accessors, so a
 * caller can install a cached value directly. equals compares both arrays element by element.
 * While AgentFlags.active is set, equals also raises the shared AgentFlags.activityCount.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ProtoSkip;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.util.collections.ArrayHasher;
import com.fenvetra.ee.util.collections.ObjectEquality;

public class ActivityMatchConditions {

    @ProtoSkip
    private static final long serialVersionUID = 1L;
    @ProtoSkip
    private MethodInvocationDataMatchCondition[] matchConditions;
    @ProtoSkip
    private ActivityRule[] rules;

    @ProtoSkip
    private transient volatile int hashCache;
    @ProtoSkip
    private transient volatile boolean hashComputed;

    public MethodInvocationDataMatchCondition[] getMatchConditions() {
        return matchConditions;
    }

    public void setMatchConditions(MethodInvocationDataMatchCondition[] matchConditions) {
        this.matchConditions = matchConditions;
        // Clearing the flag makes hashCode rehash on its next call. Changing array elements in
        // place without a setter keeps the old cached value.
        hashComputed = false;
    }

    public ActivityRule[] getRules() {
        return rules;
    }

    public void setRules(ActivityRule[] rules) {
        this.rules = rules;
        hashComputed = false;
    }

    public int getHashCache() {
        return hashCache;
    }

    public void setHashCache(int hashCache) {
        this.hashCache = hashCache;
    }

    public boolean isHashComputed() {
        return hashComputed;
    }

    public void setHashComputed(boolean hashComputed) {
        this.hashComputed = hashComputed;
    }

    @Override
    public int hashCode() {
        if (!hashComputed) {
            // The two array hashes are combined by XOR, which is symmetric. Swapping the two
            // arrays gives the same hash, so only equals tells such pairs apart.
            hashCache =
                    ArrayHasher.hash(matchConditions) ^ ArrayHasher.hash(rules);
            hashComputed = true;
        }
        return hashCache;
    }

    @Override
    public boolean equals(Object o) {
        // The counter is read before the comparison and written back only when active is set. It
        // rises by one per call whether or not the objects are equal.
        int activityCount = AgentFlags.activityCount;
        boolean equal = this == o;
        if (!equal && o instanceof ActivityMatchConditions) {
            ActivityMatchConditions t = (ActivityMatchConditions) o;
            equal = ObjectEquality.arraysEqual(matchConditions, t.matchConditions)
                    && ObjectEquality.arraysEqual(rules, t.rules);
        }
        boolean result = equal;
        // updates the shared agent counter when the flag is set
        if (AgentFlags.active) {
            activityCount++;
            AgentFlags.activityCount = activityCount;
        }
        return result;
    }

}
