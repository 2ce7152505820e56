package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.Option;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.ReferenceType;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ReferenceMapTest {

    @Test
    void identityKeysAndCollectedReferencesAsTheReflectionCachesUseThem() throws InterruptedException {
        // the method and field caches compare their keys by identity
        ReferenceMap<String, String> identity = new ReferenceMap<String, String>(Option.IDENTITY_COMPARISONS);
        String key = new String("k");
        identity.put(key, "a");
        assertNull(identity.get(new String("k")));
        assertEquals("a", identity.putIfAbsent(key, "b"));
        identity.put(new String("k"), "c");
        assertEquals(2, identity.size());
        ReferenceMap<String, String> equality = new ReferenceMap<String, String>();
        equality.put(key, "a");
        assertEquals("a", equality.get(new String("k")));

        // weak keys (the default) and weak values: an entry goes once its key or value is collected
        ReferenceMap<Object, String> weakKeys = new ReferenceMap<Object, String>();
        Object kept = new Object();
        weakKeys.put(kept, "kept");
        weakKeys.put(new Object(), "collected");
        ReferenceMap<String, Object> weakValues = new ReferenceMap<String, Object>(ReferenceType.STRONG, ReferenceType.WEAK);
        weakValues.put("v", new Object());
        for (int i = 0; i < 100 && (weakKeys.size() > 1 || weakValues.size() > 0); i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertEquals(Map.of(kept, "kept"), weakKeys);
        assertNull(weakValues.get("v"));
        assertEquals(0, weakValues.entryCount());
    }
}
