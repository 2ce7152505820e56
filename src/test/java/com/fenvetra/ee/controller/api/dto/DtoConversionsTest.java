/*
 * Checks the static conversions between maps, lists and NameValuePair arrays, pair truncation and
 * text, and which value MetricValue returns for each function type, along with its copy and
 * equality. Ordered conversions sort by name, so the iteration order of a HashMap does not affect
 * the result. A null name makes them throw IllegalArgumentException.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.FunctionType;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DtoConversionsTest {

    @Test
    void nameValuePairConversions() {
        Map<String, String> map = new HashMap<>();
        map.put("b", "2");
        map.put("a", "1");
        // HashMap iteration order is unspecified, but the result is sorted by name: "a", then "b".
        NameValuePair[] ordered = NameValuePair.convertMapToOrderedNameValuePairs(map);
        assertArrayEquals(new NameValuePair[]{new NameValuePair("a", "1"), new NameValuePair("b", "2")}, ordered);
        assertEquals(map, NameValuePair.convertNameValuePairsToOrderedMap(ordered));
        // A null map gives the shared empty-array constant itself, not a new array.
        assertSame(NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY, NameValuePair.convertMap(null));
        assertArrayEquals(ordered, NameValuePair.orderNameValuePairs(new NameValuePair[]{ordered[1], ordered[0]}));
        assertThrows(IllegalArgumentException.class,
                () -> NameValuePair.orderNameValuePairs(new NameValuePair[]{new NameValuePair(null, "x")}));
        // Each list entry becomes a name with a null value, and the pairs are sorted: "x", then
        // "y".
        assertArrayEquals(new NameValuePair[]{new NameValuePair("x", null), new NameValuePair("y", null)},
                NameValuePair.convertListToOrderedNameValuePairs(Arrays.asList("y", "x")));
        assertThrows(IllegalArgumentException.class,
                () -> NameValuePair.convertListToOrderedNameValuePairs(Arrays.asList((String) null)));
        // A null entry is refused even when it sits next to a valid one.
        assertThrows(IllegalArgumentException.class,
                () -> NameValuePair.convertListToOrderedNameValuePairs(Arrays.asList("y", null)));

        // a pair without a name is passed over, not a crash
        NameValuePair[] withUnnamed = {new NameValuePair(null, "0"), ordered[1]};
        // The unnamed pair comes first, and the lookup still goes on to reach "b".
        assertEquals("2", NameValuePair.safeGetValueByName(withUnnamed, "b"));
        assertNull(NameValuePair.safeGetValueByName(withUnnamed, "z"));

        // The Integer value is passed as an Object. truncateTo(2) then cuts both the name and the
        // value's text: "name" becomes "na" and 12345 becomes "12".
        NameValuePair pair = new NameValuePair("name", (Object) 12345);
        pair.truncateTo(2);
        assertEquals(new NameValuePair("na", "12"), pair);
        // A negative length is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> pair.truncateTo(-1));
        // blank separators: name and value run together, the CSV cannot be parsed back
        assertEquals("na12", pair.toString());
        assertEquals("a1b2", NameValuePair.convertNVPToCSV(ordered));
    }

    @Test
    void metricTypedValues() {
        // The assertions fix the argument roles: 10 is the plain value, 1 the minimum, 20 the
        // maximum, 5 the current value, 60 the sum and 6 the count.
        MetricValue metric = new MetricValue(10, 1, 20, 5, 60, 6);
        metric.setGroupCount(3);
        assertEquals(60, metric.getTypedValue(FunctionType.Sum));
        assertEquals(5, metric.getTypedValue(FunctionType.Current));
        assertEquals(6, metric.getTypedValue(FunctionType.Count));
        assertEquals(3, metric.getTypedValue(FunctionType.GroupCount));
        assertEquals(1, metric.getTypedValue(FunctionType.Min));
        assertEquals(20, metric.getTypedValue(FunctionType.Max));
        // A null function type falls back to the plain value, 10.
        assertEquals(10, metric.getTypedValue(null));

        MetricValue copy = metric.copy();
        assertEquals(metric, copy);
        assertEquals(metric.hashCode(), copy.hashCode());
        // The standard deviation is part of equals, so changing it on the copy breaks equality.
        copy.setStandardDeviation(0.5);
        assertEquals(false, metric.equals(copy));
    }
}
