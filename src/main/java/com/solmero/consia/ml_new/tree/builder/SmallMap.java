/*
 * Provides a read-only Map that keeps its entries in a singly linked chain of SmallEntry nodes
 * instead of hash buckets; the tree nodes use it for class counts and children. build copies a
 * source map once: shrinkEntries turns its entry set into a SmallEntry array, and
 * setUpEntryChainPointers links them in array order with firstEntry as the head. Every query walks
 * the chain from firstEntry through SmallMapIterator, so lookups and size take time linear in the
 * entry count. put, remove and putAll throw, and any empty source map yields the one shared
 * EMPTY_MAP.
 */
package com.solmero.consia.ml_new.tree.builder;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
class SmallMap<K, V> implements Map<K, V> {

    /**
     * Holds no entries, so emptyMap can hand it out under any key and value types through an
     * unchecked cast.
     */
    private static final SmallMap<?, ?> EMPTY_MAP
                    = new EmptySmallMap();

    /**
     * Head of the entry chain; null marks an empty map, and every query starts walking from here.
     */
    @Nullable
    private SmallEntry<K, V> firstEntry;

    private SmallMap(Map<K, V> originalMap) {
        if(originalMap.isEmpty()) {
            firstEntry = null;
        }
        else {
            setEntries(originalMap);
        }
    }

    public static <K,V> SmallMap<K,V> build(Map<K,V> originalMap) {
        Preconditions.checkNotNull(originalMap);
        // A null source map throws a NullPointerException here. An empty source reuses the shared
        // instance, and a non-empty one gets its own copied chain.
        return originalMap.isEmpty() ? SmallMap.<K,V>emptyMap() : new SmallMap<K,V>(originalMap);
    }

    @Override
    public void clear() {
        // Only drops the head reference, so isEmpty turns true and every later walk finds nothing.
        firstEntry = null;
    }

    @Override
    public boolean isEmpty() {
        return firstEntry == null;
    }

    @Override
    public int size() {
        // Copies every entry into a new ImmutableSet on each call and counts them; a three-entry
        // chain gives 3.
        return entrySet().size();
    }

    @Override
    public ImmutableSet<Entry<K,V>> entrySet() {
        // The snapshot follows chain order, which is the iteration order of the source map's entry
        // set at build time.
        ImmutableSet<Entry<K, V>> entrySet = ImmutableSet.copyOf(iterator());
        return entrySet;
    }

    @Override
    public Set<K> keySet() {
        // Returns a fresh HashSet, so changes to it never reach this map.
        Set<K> set = Sets.newHashSet();
        for(Iterator<Entry<K,V>> itr = iterator(); itr.hasNext();) {
            Entry<K,V> entry = itr.next();
            set.add(entry.getKey());
        }
        return set;
    }

    @Override
    public Collection<V> values() {
        Collection<V> values = new ArrayList<V>();
        for(Iterator<Entry<K,V>> itr = iterator(); itr.hasNext();) {
            Entry<K, V> entry = itr.next();
            values.add(entry.getValue());
        }
        return values;
    }

    @Override
    public boolean containsKey(Object o) {
        boolean containsKey = false;
        for(Iterator<Entry<K,V>> itr = iterator(); itr.hasNext();) {
            Entry<K, V> entry = itr.next();
            // equals is called on the stored key, so a null argument just fails to match a
            // non-null key.
            if(entry.getKey().equals(o)) {
                containsKey = true;
                break;
            }
        }
        return containsKey;
    }

    @Override
    public boolean containsValue(Object o) {
        boolean containsValue = false;
        for(Iterator<Entry<K,V>> itr = iterator(); itr.hasNext();) {
            Entry<K, V> entry = itr.next();
            // Null-safe comparison: a stored null value matches only a null argument.
            boolean isSameValue = (entry.getValue() == null) ?
                            o == null : entry.getValue().equals(o);
            if(isSameValue) {
                containsValue = true;
                break;
            }
        }
        return containsValue;
    }

    @Override
    public V get(Object o) {
        // Linear scan; the first key match wins. With entries a->1 and b->2, get("b") visits a,
        // then b, and returns 2. An absent key also gives null.
        V value = null;
        for(Iterator<Entry<K,V>> itr = iterator(); itr.hasNext();) {
            Entry<K, V> entry = itr.next();
            if(entry.getKey().equals(o)){
                value = entry.getValue();
                break;
            }
        }
        return value;
    }

    @Override
    public V put(K k, V v) {
        // Contents are fixed once build has copied them.
        throw new UnsupportedOperationException();
    }

    @Override
    public V remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        throw new UnsupportedOperationException();
    }

    /**
     * a single entry of the map - holds its key, its value and
     * a link to the next entry in the chain.
     *
     */
    static class SmallEntry<K,V> implements Map.Entry<K,V> {
        /**
         * Set once while the chain is linked; the last entry keeps null, which ends iteration.
         */
        private SmallEntry<K,V> next;
        private final K key;
        private final V value;

        private SmallEntry(Map.Entry<K,V> originalEntry) {
            this.key = originalEntry.getKey();
            this.value = getValueToStore(originalEntry);
        }
        private V getValueToStore(Map.Entry<K,V> originalEntry) {
            return originalEntry.getValue();
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V v) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * iterator for the map. walks the chain of entries starting
     * from the first one.
     *
     */
    private static final class SmallMapIterator<K,V> implements Iterator<Entry<K,V>> {
        private SmallEntry<K,V> currentEntry = null;

        private SmallMapIterator(SmallEntry<K,V> firstEntry) {
            currentEntry = firstEntry;
        }

        @Override
        public boolean hasNext() {
            return currentEntry != null;
        }

        @Override
        public Entry<K,V> next() {
            SmallEntry<K,V> entryToReturn = currentEntry;
            // Callers must check hasNext first, because currentEntry is null after the last entry.
            currentEntry = currentEntry.next;
            return entryToReturn;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * used when we get an empty map. a single shared
     * instance is used for all empty maps
     *
     */
    private static class EmptySmallMap<K,V> extends SmallMap<K,V> {
        private EmptySmallMap() {
            // Passing an empty map makes the constructor leave firstEntry null.
            super(Collections.<K,V>emptyMap());
        }
    }

    /**
     * @param entries - the set of entries
     * @return an array of small entries instead
     */
    static<NK, NV> SmallEntry<NK, NV>[] shrinkEntries(Set<Map.Entry<NK, NV>> entries) {
        // The raw SmallEntry type is used because toArray needs a Class token, and a generic array
        // can only be made from the raw class; this is why the cast below is needed.
        final Function<Map.Entry<NK, NV>, SmallEntry> toSmallEntry
                                = new Function<Map.Entry<NK, NV>, SmallEntry>() {
            @Override
            public SmallEntry apply(@Nonnull Entry<NK, NV> from) {
                Preconditions.checkNotNull(from);
                return new SmallEntry<NK, NV>(from);
            }
        };
        // Array order follows the iteration order of the given set. DiscreteBinaryBranch relies on
        // this order, taking element 0 as the left child and element 1 as the right child.
        return (SmallEntry<NK, NV>[])FluentIterable.from(entries)
                                    .transform(toSmallEntry)
                                    .toArray(SmallEntry.class);
    }

    @SuppressWarnings("unchecked")
    private static <K,V> SmallMap<K,V> emptyMap() {
        return (SmallMap<K, V>) EMPTY_MAP;
    }

    private void setEntries(Map<K, V> originalMap) {
        setUpEntryChainPointers(shrinkEntries(originalMap.entrySet()));
    }

    private void setUpEntryChainPointers(SmallEntry<K,V>[] entriesToSet) {
        PeekingIterator<SmallEntry<K,V>> itr = Iterators.peekingIterator(Iterators
                                                            .forArray(entriesToSet));
        if(itr.hasNext()) {
            // The first array element becomes the head. For [A, B, C], the loop then sets A.next
            // to B and B.next to C, and C.next stays null.
            firstEntry = itr.peek();
        }
        while(itr.hasNext()) {
            SmallEntry<K,V> currentEntry = itr.next();
            if(itr.hasNext()) {
                currentEntry.next = itr.peek();
            }
        }
    }

    private Iterator<Entry<K,V>> iterator() {
        return new SmallMapIterator<K,V>(firstEntry);
    }

    @Override
    public String toString() {
        // Copying into a HashMap means the printed order may differ from chain order.
        return Maps.newHashMap(this).toString();
    }
}
