/*
 * Checks three string-set matchers against one another, the growth arithmetic of a capacity
 * policy, and the sweeping and eviction of a weak-value cache and an expiring cache. The matchers
 * are first probed with fixed items and then cross-checked on random strings over a
 * three-character alphabet, with the array matcher as the reference. The weak-value test depends
 * on garbage collection, so it repeats gc and sweep until only the strongly held value remains. It
 * then fills the cache so that a further put evicts the least recently used entry.
 */
package com.fenvetra.ee.agent.util;

import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** Job 16: string-set matchers, capacity growth and the weak-value cache. */
class UtilitiesTest {

    @Test
    void matchersAgreeWithTheArrayMatcher() {
        // selfTest draws its random strings from a blank alphabet: Random.nextInt(0) refuses
        assertThrows(IllegalArgumentException.class, () -> ArrayStringMatcher.selfTest(new String[0]));

        // "com." is a prefix of "com.acme." and "Impl" serves the suffix checks, while the
        // one-letter "a" yields matches on short strings.
        String[] items = {"com.", "com.acme.", "Impl", "a"};
        ArrayStringMatcher array = new ArrayStringMatcher(items);
        TrieStringMatcher trie = new TrieStringMatcher(items);
        HashStringMatcher hash = new HashStringMatcher(items);
        assertTrue(array.matchesExact("com.") && trie.matchesExact("com.") && hash.matchesExact("com."));
        assertFalse(array.matchesExact("com") || trie.matchesExact("com") || hash.matchesExact("com"));
        // A prefix match means some item starts the query: "ab" matches because of item "a", while
        // "co" matches nothing because no item is a prefix of it.
        assertTrue(array.matchesPrefix("com.acme.Foo") && trie.matchesPrefix("com.acme.Foo") && trie.matchesPrefix("ab"));
        assertFalse(array.matchesPrefix("co") || trie.matchesPrefix("co") || trie.matchesPrefix("org.com.x") || trie.matchesPrefix(""));
        // Suffix matching mirrors this: "xa" ends with item "a", but "mpl" is shorter than "Impl"
        // and so does not match.
        assertTrue(array.matchesSuffix("FooImpl") && hash.matchesSuffix("FooImpl") && hash.matchesSuffix("xa"));
        assertFalse(array.matchesSuffix("mpl") || hash.matchesSuffix("mpl") || hash.matchesSuffix(""));
        // An empty item is a prefix and a suffix of every string, so both matchers accept "x".
        assertTrue(new TrieStringMatcher(new String[]{""}).matchesPrefix("x") && new HashStringMatcher(new String[]{""}).matchesSuffix("x"));

        // what selfTest does, over an alphabet of our own
        Random random = new Random(7);
        // Sixty items of length 1 to 4 over only 'a', 'b' and '.' overlap heavily, so prefix and
        // suffix hits are frequent in the cross-check.
        String[] src = new String[60];
        for (int i = 0; i < src.length; i++)
            src[i] = randomString(random, 1 + random.nextInt(4));
        array = new ArrayStringMatcher(java.util.Arrays.asList(src));
        trie = new TrieStringMatcher(src);
        hash = new HashStringMatcher(src);
        for (int i = 0; i < 3000; i++) {
            // Query lengths run from 0 to 6, so the empty string and strings longer than any item
            // are both covered.
            String s = randomString(random, random.nextInt(7));
            assertEquals(array.matchesExact(s), trie.matchesExact(s), s);
            assertEquals(array.matchesExact(s), hash.matchesExact(s), s);
            assertEquals(array.matchesPrefix(s), trie.matchesPrefix(s), s);
            assertEquals(array.matchesSuffix(s), hash.matchesSuffix(s), s);
        }
    }

    /**
     * Builds a string of the given length with characters drawn from "ab.", using the seeded
     * Random so runs are repeatable.
     */
    private static String randomString(Random random, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append("ab.".charAt(random.nextInt(3)));
        return sb.toString();
    }

    @Test
    void capacityGrowsByClampedStepsWithoutOverflow() {
        CapacityPolicy policy = new CapacityPolicy();
        assertEquals(26, policy.nextCapacity(16, 17, 1));
        assertEquals(150, policy.nextCapacity(100, 101, 0));
        assertEquals(45, policy.nextCapacity(10, 40, 5));
        // Growing from two billion would pass the int range, so the result is clamped to
        // Integer.MAX_VALUE instead of wrapping to a negative value.
        assertEquals(Integer.MAX_VALUE, policy.nextCapacity(2000000000, 2000000001, 0));
        // With a 2.0 factor the step is still capped, and 100 grows only to 104.
        assertEquals(104, new CapacityPolicy(1, 4, 2.0f).nextCapacity(100, 0, 0));
    }

    @Test
    void weakValueCacheSweepsCollectedExpiredInvalidAndLeastUsedEntries() throws Exception {
        // After the sweep below, "kept", "b" and "c" fill this cache to three entries, so the put
        // of "d" has to evict one of them.
        WeakValueCache<String, Object> cache = new WeakValueCache<>(3, 4, "weak");
        Object kept = new Object();
        assertNull(cache.putIfAbsent("kept", kept));
        // putIfAbsent hands back the value already stored and leaves it in place, discarding the
        // new object.
        assertSame(kept, cache.putIfAbsent("kept", new Object()));
        cache.putIfAbsent("gone", new Object());
        // "gone" is only weakly reachable, and one gc call need not clear it. The loop therefore
        // repeats gc, a short sleep and a sweep, for at most 100 rounds.
        for (int i = 0; i < 100 && cache.entries.size() > 1; i++) {
            System.gc();
            Thread.sleep(10);
            cache.run();
        }
        assertEquals(1, cache.entries.size());
        // toString ends with the entry count, 1 after the sweep.
        assertTrue(cache.toString().endsWith("1"), cache.toString());
        assertSame(kept, cache.get("kept"));

        // full: the least recently used entry makes room
        Object b = new Object(), c = new Object(), d = new Object();
        cache.putIfAbsent("b", b);
        cache.putIfAbsent("c", c);
        // Reading "kept" and "c" leaves "b" as the least recently used entry, so "b" is the one
        // removed.
        cache.get("kept");
        cache.get("c");
        cache.putIfAbsent("d", d);
        assertNull(cache.get("b"));
        assertSame(kept, cache.get("kept"));
        assertSame(d, cache.get("d"));

        // the callers' form: expiry after the timeout, validity by the owner, values that are their own keys
        KeyedCache<String, String> owner = (key, value) -> !value.startsWith("stale");
        ExpiringCache<String, String> expiring = new ExpiringCache<>(10, 4, "expiring", 50, owner);
        expiring.putIfAbsent("k1", "stale value");
        // The stale value was stored, but the owner rejects it, so get returns null.
        assertNull(expiring.get("k1"));
        expiring.putIfAbsent("k2", "v2");
        assertEquals("v2", expiring.get("k2"));
        // 120 ms outlasts the 50 timeout given above, so "k2" has expired.
        Thread.sleep(120);
        assertNull(expiring.get("k2"));
        // A new String gives a distinct instance. getOrAdd stores the value as its own key and
        // returns that first instance for any equal value added later.
        String first = new String("t");
        assertSame(first, expiring.getOrAdd(first));
        assertSame(first, expiring.getOrAdd(new String("t")));
    }
}
