/*
 * Holds a read-only map as a singly linked chain of entries copied from another map, giving up
 * hashed lookup to keep the structure small. build copies each entry of the source map into a
 * SmallEntry through shrinkEntries, and setUpEntryChainPointers links the copies in the source's
 * iteration order. Every query then walks that chain from firstEntry through SmallMapIterator, so
 * get, containsKey and containsValue take time linear in the number of entries. An empty source
 * yields the shared EMPTY_MAP instance. put, remove and putAll throw
 * UnsupportedOperationException, while clear drops the chain.
 */
package com.solmero.consia.ml.tree.builder;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
class SmallMap<K, V> implements Map<K, V> {

  /**
   * Created with an empty source, so its firstEntry stays null; emptyMap hands out this one
   * instance for every type pair through an unchecked cast.
   */
  private final static SmallMap<?, ?> EMPTY_MAP = new EmptySmallMap<Object, Object>();

  private static class EmptySmallMap<K, V> extends SmallMap<K, V> {
    private EmptySmallMap() {
      super(Collections.<K, V>emptyMap());
    }
  }

  @Nullable // is null if the map is empty
  private SmallEntry<K, V> firstEntry;

  static class SmallEntry<K, V> implements Map.Entry<K, V> {

    private final K key;
    private final V value;
    /**
     * Link to the following entry in the chain; it stays null on the last entry, and that null is
     * what ends iteration.
     */
    private SmallEntry<K, V> next;

    private SmallEntry(Map.Entry<K, V> toShrink) {
      key = toShrink.getKey();
      value = getValueToStore(toShrink);
    }

    private V getValueToStore(Map.Entry<K, V> toShrink) {
      return toShrink.getValue();
    }

    public K getKey() {
      return key;
    }

    public V getValue() {
      return value;
    }

    public V setValue(V value) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Copies the given entries into an array of compact entries.
   *
   * @param toShrink the entries to copy
   * @return the compact entries, in iteration order of the set
   */
  @SuppressWarnings("unchecked")
  static <K, V> SmallEntry<K, V>[] shrinkEntries(Set<Entry<K, V>> toShrink) {
    Function<Map.Entry<K, V>, SmallEntry> shrinkMapEntries = new Function<Map.Entry<K, V>, SmallEntry>() {
      public SmallEntry apply(@Nonnull Map.Entry<K, V> from) {
        Preconditions.checkNotNull(from);
        return new SmallEntry<K, V>(from);
      }
    };
    // The function rejects null entries through checkNotNull, and the raw SmallEntry array is
    // returned as a generic array, which is why the unchecked warning is suppressed.
    SmallEntry[] s = FluentIterable.from(toShrink).transform(shrinkMapEntries).toArray(SmallEntry.class);
    return s;
  }

  private static class SmallMapIterator<K, V> implements Iterator<Map.Entry<K, V>> {
    private SmallEntry<K, V> currentEntry = null;

    private SmallMapIterator(SmallEntry<K, V> firstEntry) {
      currentEntry = firstEntry;
    }

    public boolean hasNext() {
      return currentEntry != null;
    }

    public Map.Entry<K, V> next() {
      SmallEntry<K, V> next = currentEntry;
      // Advances the cursor before returning, so the entry handed back is the one that was current
      // on entry to this call.
      currentEntry = currentEntry.next;
      return next;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  // empty input maps share a single empty instance
  public static <K, V> SmallMap<K, V> build(Map<K, V> toShrink) {
    Preconditions.checkNotNull(toShrink);
    return (toShrink.isEmpty()) ? SmallMap.<K, V>emptyMap() : new SmallMap<K, V>(toShrink);
  }

  private SmallMap(Map<K, V> toShrink) {
    if (toShrink.isEmpty()) {
      firstEntry = null;
    } else {
      setEntries(toShrink);
    }
  }

  /**
   * Removes all content.
   */
  public void clear() {
    firstEntry = null;
  }


  /**
   * Checks if this map is empty.
   *
   * @return TRUE if there are no entries
   */
  public boolean isEmpty() {
    return firstEntry == null;
  }

  public int size() {
    // Counts by copying the whole chain into a set; SmallEntry keeps Object identity equality, so
    // each entry counts once, e.g. three chained entries give 3.
    return entrySet().size();
  }

  public ImmutableSet<Entry<K, V>> entrySet() {
    return ImmutableSet.copyOf(iterator());
  }

  public Set<K> keySet() {
    // Returns a fresh HashSet copy, so changes to it never reach this map; values below likewise
    // builds a fresh list, which keeps duplicate values.
    Set<K> set = Sets.newHashSet();
    Iterator<Entry<K, V>> iter = iterator();
    while (iter.hasNext()) {
      Entry<K, V> entry = iter.next();
      set.add(entry.getKey());
    }
    return set;
  }

  public Collection<V> values() {
    Collection<V> set = new ArrayList<V>();
    Iterator<Entry<K, V>> iter = iterator();
    while (iter.hasNext()) {
      Entry<K, V> entry = iter.next();
      set.add(entry.getValue());
    }
    return set;
  }

  public boolean containsKey(Object key) {
    boolean res = false;
    Iterator<Entry<K, V>> iter = iterator();
    while (iter.hasNext()) {
      Entry<K, V> entry = iter.next();
      // Uses the stored key's equals, so the stored key decides equality; the walk stops at the
      // first match.
      if (entry.getKey().equals(key)) {
        res = true;
        break;
      }
    }
    return res;
  }

  public boolean containsValue(Object value) {
    boolean res = false;
    Iterator<Entry<K, V>> iter = iterator();
    while (iter.hasNext()) {
      Entry<K, V> entry = iter.next();
      // Null stored values are checked separately because calling equals on them would throw; a
      // null stored value matches only a null argument.
      if ((entry.getValue() == null)) {
        if (value == null) {
          res = true;
          break;
        }
        continue;
      }

      if ((entry.getValue().equals(value))) {
        res = true;
        break;
      }
    }
    return res;
  }

  public V get(Object key) {
    Iterator<Entry<K, V>> iter = iterator();
    V value = null;
    while (iter.hasNext()) {
      Entry<K, V> entry = iter.next();
      // A missing key and a key mapped to null both give null here.
      if (entry.getKey().equals(key)) {
        value = entry.getValue();
        break;
      }
    }
    return value;
  }

  public V put(K k, V v) {
    throw new UnsupportedOperationException();
  }

  public V remove(Object o) {
    throw new UnsupportedOperationException();
  }

  public void putAll(Map<? extends K, ? extends V> map) {
    throw new UnsupportedOperationException();
  }


  private static <K, V> SmallMap<K, V> emptyMap() {
    @SuppressWarnings("unchecked")
    SmallMap<K, V> result = (SmallMap<K, V>) EMPTY_MAP;
    return result;
  }


  private void setEntries(Map<K, V> toShrink) {
    SmallEntry<K, V>[] array = shrinkEntries(toShrink.entrySet());
    setUpEntryChainPointers(array);
  }

  /**
   * Links the 'next' pointers of the shrunken entries in array order.
   *
   * @param array the entries to chain, first element becomes the first entry
   */
  private void setUpEntryChainPointers(SmallEntry<K, V>[] array) {
    // The peeking iterator links each entry to its successor without indexing: for the array [a,
    // b, c], firstEntry becomes a, a.next becomes b, b.next becomes c, and c.next stays null.
    PeekingIterator<SmallEntry<K, V>> iter = Iterators.peekingIterator(Iterators.forArray(array));

    if (iter.hasNext()) {
      firstEntry = iter.peek();
    }
    while (iter.hasNext()) {
      SmallEntry<K, V> next = iter.next();
      if (iter.hasNext()) {
        SmallEntry<K, V> nextNext = iter.peek();
        next.next = nextNext;
      }
    }
  }

  private Iterator<Entry<K, V>> iterator() {
    return new SmallMapIterator<K, V>(firstEntry);
  }


  public String toString() {
    // Copies into a HashMap only to reuse its formatting, so the printed order follows the HashMap
    // rather than the chain.
    HashMap<K, V> hashMap = Maps.newHashMap(this);
    return hashMap.toString();
  }

}
