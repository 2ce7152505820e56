/*
 * Wraps one ConcurrentHashMap whose keys are Key objects and whose values are either the value
 * itself or a WeakRef or SoftRef that points back to its Key. Every weak or soft reference the map
 * creates, for a key or for a value, is registered with one shared queue. purge drains that queue
 * and removes the affected entries, and put, putIfAbsent and size call it first. Lookups build a
 * throwaway, strongly held Key with no queue, so a read never creates a reference.
 */
package com.fenvetra.ee.util.collections;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map whose keys and values may each be held strongly, weakly or softly, and whose keys
 * (and values, for the conditional operations) are compared by equality or by identity. An entry whose
 * key or value has been collected is absent; it is dropped on the next write or {@link #purge()}.
 * Null keys and values are refused, as in {@link ConcurrentHashMap}.
 */
public class ConcurrentReferenceHashMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {

    /** How a key or value is held. */
    public enum ReferenceType {
        STRONG, WEAK, SOFT
    }

    public enum Option {
        /** Compare keys and values with {@code ==} and hash them by identity. */
        IDENTITY_COMPARISONS
    }

    private final ConcurrentHashMap<Key, Object> table;

    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    private final ReferenceType keyType;

    private final ReferenceType valueType;

    private final boolean identity;

    protected ConcurrentReferenceHashMap(int initialCapacity, ReferenceType keyType, ReferenceType valueType,
            boolean identity) {
        this.table = new ConcurrentHashMap<Key, Object>(initialCapacity);
        this.keyType = keyType;
        this.valueType = valueType;
        this.identity = identity;
    }

    /** Drops the entries whose key or value has been collected. */
    public void purge() {
        Reference<?> ref;
        while ((ref = queue.poll()) != null) {
            Key owner = ((Owned) ref).owner();
            // The collected referent was this entry's key. A cleared Key equals only itself, so
            // the removal works because the queued reference leads back to the exact Key instance
            // in the table, whose stored hash has not changed.
            if (owner.ref == ref) {
                table.remove(owner);
            }
            else {
                // A value reference was collected, so the entry is removed only if it still holds
                // that same reference; a value put later under the same key is kept.
                table.remove(owner, ref);
            }
        }
    }

    /** The number of entries held, counting those not yet purged. */
    public int entryCount() {
        return table.size();
    }

    @Override
    public V get(Object key) {
        // The probe equals the stored Key while the stored key's referent is alive; a collected
        // value reads as null.
        return valueOf(table.get(new Key(key, ReferenceType.STRONG, null, identity)));
    }

    @Override
    public boolean containsKey(Object key) {
        // A key whose value has been collected reads as absent.
        return get(key) != null;
    }

    @Override
    public V put(K key, V value) {
        purge();
        Key k = newKey(key);
        // The value reference takes k as its owner, so purge can find this very entry when the
        // value is collected.
        return valueOf(table.put(k, wrap(k, value)));
    }

    @Override
    public V putIfAbsent(K key, V value) {
        purge();
        Key k = newKey(key);
        Object wrapped = wrap(k, value);
        // Retry loop: an existing entry whose value was collected (old non-null, oldValue null) is
        // stale, so it is removed conditionally and the insert is tried again. For example, with K
        // mapped to a weak value that has been collected, the first pass gets back the cleared
        // WeakRef, removes it, and the second pass inserts and returns null.
        while (true) {
            Object old = table.putIfAbsent(k, wrapped);
            V oldValue = valueOf(old);
            if (old == null || oldValue != null) {
                return oldValue;
            }
            table.remove(k, old);
        }
    }

    @Override
    public V remove(Object key) {
        return valueOf(table.remove(new Key(key, ReferenceType.STRONG, null, identity)));
    }

    @Override
    public boolean remove(Object key, Object value) {
        Key k = new Key(key, ReferenceType.STRONG, null, identity);
        Object current = table.get(k);
        // The values are compared by identity or by equals, following the map's mode, and the
        // entry is then removed only if the same stored wrapper is still in place, so a concurrent
        // replacement wins.
        return current != null && same(valueOf(current), value) && table.remove(k, current);
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        Key k = newKey(key);
        Object current = table.get(k);
        // The replacement succeeds only if the wrapper read above is still the stored one.
        return current != null && same(valueOf(current), oldValue) && table.replace(k, current, wrap(k, newValue));
    }

    @Override
    public V replace(K key, V value) {
        Key k = newKey(key);
        // An entry whose value was collected still counts as present, so it is replaced, and the
        // old value it returns reads as null.
        return valueOf(table.replace(k, wrap(k, value)));
    }

    @Override
    public void clear() {
        // The queue is left as it is; references enqueued later for cleared entries find nothing
        // when purge removes them.
        table.clear();
    }

    @Override
    public int size() {
        // Counts after purging whatever is queued; a referent that is cleared but not yet enqueued
        // still counts.
        purge();
        return table.size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    /** A snapshot of the live entries. */
    @Override
    public Set<Entry<K, V>> entrySet() {
        // Built eagerly, so later changes to the map do not show through; the keys and values it
        // holds are strong and stay alive while the set is kept.
        final List<Entry<K, V>> entries = new ArrayList<Entry<K, V>>();
        for (Entry<Key, Object> e : table.entrySet()) {
            Object key = e.getKey().get();
            V value = valueOf(e.getValue());
            if (key != null && value != null) {
                entries.add(new SimpleImmutableEntry<K, V>((K) key, value));
            }
        }
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                return Collections.unmodifiableList(entries).iterator();
            }

            @Override
            public int size() {
                return entries.size();
            }
        };
    }

    private Key newKey(Object key) {
        return new Key(key, keyType, queue, identity);
    }

    private Object wrap(Key key, Object value) {
        // Null values are refused before anything is stored.
        if (value == null) {
            throw new NullPointerException();
        }
        return valueType == ReferenceType.STRONG ? value : reference(value, valueType, queue, key);
    }

    private V valueOf(Object stored) {
        // Only references the map created are unwrapped: a strongly held value that is itself a
        // Reference comes back as it is, because the test is for Owned.
        return (V) (stored instanceof Owned ? ((Reference<?>) stored).get() : stored);
    }

    private boolean same(Object a, Object b) {
        return same(identity, a, b);
    }

    private static boolean same(boolean identity, Object a, Object b) {
        // In equality mode a null first argument equals nothing; in identity mode two nulls match.
        return identity ? a == b : a != null && a.equals(b);
    }

    private static Reference<Object> reference(Object referent, ReferenceType type, ReferenceQueue<Object> queue,
            Key owner) {
        // Any type other than WEAK becomes soft; STRONG never reaches here, because wrap and Key's
        // constructor check for it first.
        return type == ReferenceType.WEAK ? new WeakRef(referent, queue, owner) : new SoftRef(referent, queue, owner);
    }

    /** A reference made by the map; its owner is the entry's key. */
    private interface Owned {
        Key owner();
    }

    private static final class WeakRef extends WeakReference<Object> implements Owned {
        private final Key owner;

        WeakRef(Object referent, ReferenceQueue<Object> queue, Key owner) {
            super(referent, queue);
            this.owner = owner;
        }

        public Key owner() {
            return owner;
        }
    }

    private static final class SoftRef extends SoftReference<Object> implements Owned {
        private final Key owner;

        SoftRef(Object referent, ReferenceQueue<Object> queue, Key owner) {
            super(referent, queue);
            this.owner = owner;
        }

        public Key owner() {
            return owner;
        }
    }

    /** A key as the table holds it: the referent (or a reference to it) and its hash. */
    private static final class Key {
        private final Object strong;

        /**
         * Null for a strongly held key; otherwise the only link to the key, and once it is cleared
         * this Key equals nothing but itself.
         */
        private final Reference<Object> ref;

        /**
         * Computed once at construction, so the Key can still be found in the table after its
         * referent is collected.
         */
        private final int hash;

        private final boolean identity;

        Key(Object key, ReferenceType type, ReferenceQueue<Object> queue, boolean identity) {
            if (key == null) {
                throw new NullPointerException();
            }
            this.strong = type == ReferenceType.STRONG ? key : null;
            // Passes this as the owner before the remaining fields are set; the reference only
            // stores the pointer, which is all purge needs.
            this.ref = type == ReferenceType.STRONG ? null : reference(key, type, queue, this);
            this.hash = identity ? System.identityHashCode(key) : key.hashCode();
            this.identity = identity;
        }

        Object get() {
            return ref == null ? strong : ref.get();
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            // Lets purge remove a Key whose referent is gone, since get() below then returns null.
            if (o == this) {
                return true;
            }
            if (!(o instanceof Key)) {
                return false;
            }
            Object referent = get();
            return referent != null && same(identity, referent, ((Key) o).get());
        }
    }
}
