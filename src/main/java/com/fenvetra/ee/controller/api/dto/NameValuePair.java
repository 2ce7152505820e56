/*
 * Stores a name and a value, both as strings, and provides static helpers that convert between
 * arrays of these pairs, maps and lists of names. The ordering helpers sort by name through
 * TreeMap or CollectionUtils and return new arrays without touching their input. Every array
 * helper returns the shared empty array for null or empty input. equals and hashCode compare name
 * and value and treat null as a regular value. Texts for toString and exception messages come from
 * a masked string table that is decoded when the class is initialised.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.collections.ObjectEquality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Common object for representing key-value pairs
 */

@ProtoMessage(
        value = "DtoBase.proto", 
        name = ".appdynamics.pb.Common.NameValuePair", 
        description = "Common.proto",
        allowUnkown = true)
public class NameValuePair extends APersistentObject implements SingularitySerializable {
    @ProtoSkip
    private static final long serialVersionUID = 1L;

    /**
     * Zero-length, so sharing one instance among callers exposes no elements that could be
     * changed.
     */
    @ProtoSkip
    public static final NameValuePair[] EMPTY_NAME_VALUE_PAIR_ARRAY = new NameValuePair[0];

    /**
     * Pair name
     */
    @ProtoTag(2)
    private String name;
    /**
     * Pair value
     */
    @ProtoTag(3)
    private String value;

    // Texts for toString and error messages, stored XOR-masked
    private static final String[] STRINGS = {
            unmask(""),
            unmask(""),
            unmask(""),
            unmask("")
    };

    /**
     * XORs each character with a key that cycles through five values by position, then interns the
     * decoded text.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 108; break;
                case 1: key = 42; break;
                case 2: key = 16; break;
                case 3: key = 5; break;
                default: key = 112; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public NameValuePair() {
	super();
    }

    public NameValuePair(String name, String value) {
	super();
	this.name = name;
	this.value = value;
    }

    /**
     * A non-null value is stored as its toString text, e.g. Integer 42 becomes "42"; null stays
     * null.
     */
    public NameValuePair(String name, Object value) {
	super();
	this.name = name;
        if(value == null) {
            this.value = null;
        }
        else {
            this.value = value.toString();
        }
    }


    /**
     * Overwrites the name and value of an existing dest instead of creating a new pair.
     */
    public void deepCopy(NameValuePair dest) {
	dest.setName(name);
	dest.setValue(value);
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getValue() {
	return value;
    }

    public void setValue(String value) {
	this.value = value;
    }

    @Override
    public String toString() {
        return STRINGS[0] + name + STRINGS[1] + value;
    }

    public boolean equals(Object obj) {
        if (ObjectEquality.isSame(obj, this)) {
	    return true;
	}

	if (obj instanceof NameValuePair) {
	    NameValuePair other = (NameValuePair) obj;

	    // Null-safe comparison: two null names match, but a null name and a non-null name do not;
	    // the value is checked the same way.
	    if (!(this.getName() == null ? other.getName() == null
		    : this.getName().equals(other.getName()))) {
		return false;
	    }
	    if (!(this.getValue() == null ? other.getValue() == null
		    : this.getValue().equals(other.getValue()))) {
		return false;
	    }

	    return true;
	}
	return false;
    }

    public int hashCode() {

	// With both fields null the result is 37 * (37 * 17 + 0) + 0 = 23273.
	int result = 17;
	result = 37 * result + (this.getName() == null ? 0 : this.getName().hashCode());
	result = 37 * result + (this.getValue() == null ? 0 : this.getValue().hashCode());
	return result;
    }

    public void truncateTo(int maxLength) {
        // A negative length throws; otherwise each non-null field is cut to at most maxLength
        // characters, e.g. "abcdef" with 3 becomes "abc", while "ab" is left as it is.
        if (maxLength < 0)
            throw new IllegalStateException(STRINGS[3] + maxLength);

        if (this.name != null) {
            this.name = this.name.substring(0, Math.min(maxLength, this.name.length()));
        }

        if (this.value != null) {
            this.value = this.value.substring(0, Math.min(maxLength, this.value.length()));
        }
    }

    /**
     * Converts a NameValuePair array into a map.
     *
     * @return empty map if null array passed.
     */
    public static Map<String,String> convertNameValuePairsToMap(NameValuePair[] nvPairs) {
        // When names repeat, the later pair's value overwrites the earlier one. A null array gives
        // a new, empty map.
        Map<String, String> map = new HashMap<String, String>();
        if (nvPairs != null) {
            for (NameValuePair aNameValuePair : nvPairs) {
                map.put(aNameValuePair.getName(), aNameValuePair.getValue());
            }
        }
        return map;
    }

    public static Map<String,String> convertNameValuePairsToOrderedMap(NameValuePair[] nvPairs) {
        // LinkedHashMap keeps each key where it first appeared but stores the value of its last
        // appearance: [a=1, b=2, a=3] gives {a=3, b=2}.
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (nvPairs != null) {
            for (NameValuePair aNameValuePair : nvPairs) {
                map.put(aNameValuePair.getName(), aNameValuePair.getValue());
            }
        }

        return map;
    }
    
    public static NameValuePair[] convertMap(Map<String, String> values) {
        if (values == null || values.size() == 0) {
            return NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY;
        }

        // The array follows the map's own iteration order, which is why the TreeMap passed in by
        // convertMapToOrderedNameValuePairs comes out sorted.
        NameValuePair[] nvms = new NameValuePair[values.size()];

        int i = 0;
        for (String key : values.keySet()) {
            nvms[i] = new NameValuePair(key, values.get(key));
            i++;
        }

        return nvms;
    }
    
    /**
     * Converts the given map to an array of name-value pairs which is lexicographically ordered by keys.
     */
    public static NameValuePair[] convertMapToOrderedNameValuePairs(Map<String,String> values) {
        if (values == null || values.isEmpty()) {
            return EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
        
        //Make sure for ordering.
        TreeMap<String, String> treeMap = new TreeMap<String, String>(values);
        // order is maintained by the tree map
        return convertMap(treeMap);
    }
    
    /**
     * Sorts the name-value pairs lexicographically based on names.
     * 
     * Note: The ordering is not performed in-place, a new array is returned.
     */
    public static NameValuePair[] orderNameValuePairs(NameValuePair[] nvPairs) {
        if (nvPairs == null || nvPairs.length == 0) {
            return EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
        
        //Make sure for ordering.
        TreeMap<String, NameValuePair> treeMap = new TreeMap<String, NameValuePair>();
        for (NameValuePair nvPair : nvPairs) {
            // Rejects a null name explicitly before it is used as a TreeMap key.
            if (nvPair.getName() == null) {
                throw new IllegalArgumentException(STRINGS[2]);
            }
            treeMap.put(nvPair.getName(), nvPair);
        }
        
        return CollectionUtils.toArray(treeMap.values(), new NameValuePair[treeMap.size()]);
    }
    
    /**
     * Converts the given list of names to ordered NameValuePair objects whose values are null.
     */
    public static NameValuePair[] convertListToOrderedNameValuePairs(List<String> values) {
        if (values == null || values.isEmpty()) {
            return EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
        
        // A single name needs no sorting, so the copy and the sort are skipped; it is still
        // checked for null.
        if (values.size() == 1) {
            String name = values.get(0);
            if(name == null)
                throw new IllegalArgumentException(STRINGS[2]);
            return new NameValuePair[]{new NameValuePair(name, null)};
        }
        
        // order the list values
        List<String> orderedValues = new ArrayList<String>(values);
        CollectionUtils.order(orderedValues);
        
        NameValuePair[] nvPairs = new NameValuePair[orderedValues.size()];
        
        for (int i = 0; i < nvPairs.length; i++) {
            String name = orderedValues.get(i);
            if(name == null)
                throw new IllegalArgumentException(STRINGS[2]);
            nvPairs[i] = new NameValuePair(name, null);
        }
        
        return nvPairs;
    }

    public static NameValuePair getByName(NameValuePair[] list, String name) {
        if (list == null) {
            return null;
        }

        // Linear scan that returns the first pair whose name matches, or null if none does.
        for (NameValuePair nvp : list) {
            if (ObjectEquality.areEqual(nvp.getName(), name)) {
                return nvp;
            }
        }

        return null;
    }

    public static String convertNVPToCSV(NameValuePair[] nvps) {
        // A null array gives an empty string; a separator is appended only between entries, never
        // after the last one.
        if (nvps == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0 ; i < nvps.length ; i++) {
            NameValuePair nvp = nvps[i];
            sb.append(nvp.getName()).append("").append(nvp.getValue());
            if (i != nvps.length -1) {
                sb.append("");
            }
        }

        return sb.toString();
    }

    public static String safeGetValueByName(NameValuePair[] list, String name) {
        // Returns null both when no pair has the name and when the matching pair's value is null,
        // so callers cannot tell these two cases apart.
        NameValuePair nvp = getByName(list, name);
        return nvp == null ? null : nvp.getValue();
    }
}
