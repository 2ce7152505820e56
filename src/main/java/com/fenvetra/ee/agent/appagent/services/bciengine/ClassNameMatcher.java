/*
 * Keeps, in one map shared by the whole class loader's copy of this class, which classes the
 * transformer has instrumented and the set of points that selected methods in each. Classes are
 * keyed by external (dotted) name. Lookups answer whether a class was instrumented and by which
 * points.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationPoint;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/** The classes the transformer has instrumented, by external name, with the points that selected their methods. */
class ClassNameMatcher {

    private static final Map<String, Set<InstrumentationPoint>> instrumented = new ConcurrentHashMap<String, Set<InstrumentationPoint>>();

    static void recordInstrumented(String className, Set<InstrumentationPoint> points) {
        // computeIfAbsent creates the per-class set atomically, so two threads recording the same
        // class add to one set; a point recorded again is kept once.
        instrumented.computeIfAbsent(className, name -> new CopyOnWriteArraySet<InstrumentationPoint>()).addAll(points);
    }

    static Boolean isInstrumented(String className) {
        return instrumented.containsKey(className);
    }

    static Set<InstrumentationPoint> getInstrumentationPoints(String className) {
        Set<InstrumentationPoint> points = instrumented.get(className);
        // A class never recorded gets an empty set rather than null.
        return points == null ? Collections.<InstrumentationPoint>emptySet() : points;
    }
}
