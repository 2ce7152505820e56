package com.fenvetra.ee.agent.appagent.boot.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Numbers the methods timed for hotspots, up to a fixed count, names them by number, and says which are exit points. */
public class HotspotDirectory {

    private static final int MAX_METHODS = 4096;

    /** By method index: whether the method is an exit point of the transaction. */
    public static boolean[] isExitArray = new boolean[MAX_METHODS];

    private static final Map<String, Integer> indexes = new HashMap<String, Integer>();
    private static final List<String> names = new ArrayList<String>();

    /** The method's index, given on first request; -1 once the directory is full. */
    public static synchronized int getHotspotMethodIndex(String className, String methodName) {
        String key = className + '.' + methodName;
        Integer index = indexes.get(key);
        if (index == null) {
            if (isFull()) {
                return -1;
            }
            index = names.size();
            indexes.put(key, index);
            names.add(key);
        }
        return index;
    }

    /** The class and method name ({@code class.method}) of the index, or null for an index not given. */
    public static synchronized String getMethodName(int index) {
        return index >= 0 && index < names.size() ? names.get(index) : null;
    }

    public static synchronized boolean isFull() {
        return indexes.size() >= isExitArray.length;
    }
}
