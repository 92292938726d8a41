/*
 * Adapts a pcollections TreePMap to ImmutableNavigableMap, delegating every read to it. Changes go
 * through updated and removed, which wrap the TreePMap's plus and minus results in a new instance
 * and leave this one as it was. The java.util mutators are passed to the TreePMap and throw
 * UnsupportedOperationException there. descendingMap, subMap, headMap and tailMap wrap their
 * results again, so a caller keeps an ImmutableNavigableMap with updated and removed.
 */
package org.apache.kafka.server.immutable.pcollections;

import org.apache.kafka.server.immutable.ImmutableNavigableMap;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedMap;

import org.pcollections.TreePMap;

/**
 * An ImmutableNavigableMap backed by a pcollections TreePMap.
 */
public class PCollectionsImmutableNavigableMap<K, V> implements ImmutableNavigableMap<K, V> {

    /**
     * Every method reads from this map. It is final, so any change yields a new wrapper around a
     * new TreePMap.
     */
    private final TreePMap<K, V> underlying;

    /**
     * The Comparable bound lets the empty TreePMap order keys by their natural order.
     */
    public static <K extends Comparable<? super K>, V> PCollectionsImmutableNavigableMap<K, V> empty() {
        return new PCollectionsImmutableNavigableMap<>(TreePMap.<K, V>empty());
    }

    public static <K extends Comparable<? super K>, V> PCollectionsImmutableNavigableMap<K, V> singleton(K key, V value) {
        return new PCollectionsImmutableNavigableMap<>(TreePMap.singleton(key, value));
    }

    public PCollectionsImmutableNavigableMap(TreePMap<K, V> map) {
        this.underlying = map;
    }

    @Override
    public PCollectionsImmutableNavigableMap<K, V> updated(K key, V value) {
        // For example, updated("b", 2) on {a=1} returns a wrapper holding {a=1, b=2}, while this
        // map still holds {a=1}. A key that is already present gets its value replaced in the new
        // map only.
        return new PCollectionsImmutableNavigableMap<>(underlying.plus(key, value));
    }

    @Override
    public PCollectionsImmutableNavigableMap<K, V> removed(K key) {
        // Removing an absent key still returns a new wrapper, with the same entries.
        return new PCollectionsImmutableNavigableMap<>(underlying.minus(key));
    }

    @Override
    public int size() {
        return underlying.size();
    }

    @Override
    public boolean isEmpty() {
        return underlying.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return underlying.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return underlying.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return underlying.get(key);
    }

    @Override
    public V put(K key, V value) {
        // will throw UnsupportedOperationException
        return underlying.put(key, value);
    }

    @Override
    public V remove(Object key) {
        // will throw UnsupportedOperationException
        return underlying.remove(key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // will throw UnsupportedOperationException
        underlying.putAll(m);
    }

    @Override
    public void clear() {
        // will throw UnsupportedOperationException
        underlying.clear();
    }

    @Override
    public Set<K> keySet() {
        return underlying.keySet();
    }

    @Override
    public Collection<V> values() {
        return underlying.values();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return underlying.entrySet();
    }

    @Override
    public Map.Entry<K, V> lowerEntry(K key) {
        return underlying.lowerEntry(key);
    }

    @Override
    public K lowerKey(K key) {
        return underlying.lowerKey(key);
    }

    @Override
    public Map.Entry<K, V> floorEntry(K key) {
        return underlying.floorEntry(key);
    }

    @Override
    public K floorKey(K key) {
        return underlying.floorKey(key);
    }

    @Override
    public Map.Entry<K, V> ceilingEntry(K key) {
        return underlying.ceilingEntry(key);
    }

    @Override
    public K ceilingKey(K key) {
        return underlying.ceilingKey(key);
    }

    @Override
    public Map.Entry<K, V> higherEntry(K key) {
        return underlying.higherEntry(key);
    }

    @Override
    public K higherKey(K key) {
        return underlying.higherKey(key);
    }

    @Override
    public Map.Entry<K, V> firstEntry() {
        return underlying.firstEntry();
    }

    @Override
    public Map.Entry<K, V> lastEntry() {
        return underlying.lastEntry();
    }

    @Override
    public Map.Entry<K, V> pollFirstEntry() {
        // will throw UnsupportedOperationException
        return underlying.pollFirstEntry();
    }

    @Override
    public Map.Entry<K, V> pollLastEntry() {
        // will throw UnsupportedOperationException
        return underlying.pollLastEntry();
    }

    /**
     * The result is wrapped again, so it keeps updated and removed instead of exposing a bare
     * TreePMap.
     */
    @Override
    public PCollectionsImmutableNavigableMap<K, V> descendingMap() {
        return new PCollectionsImmutableNavigableMap<>(underlying.descendingMap());
    }

    @Override
    public NavigableSet<K> navigableKeySet() {
        return underlying.navigableKeySet();
    }

    @Override
    public NavigableSet<K> descendingKeySet() {
        return underlying.descendingKeySet();
    }

    @Override
    public PCollectionsImmutableNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
        return new PCollectionsImmutableNavigableMap<>(underlying.subMap(fromKey, fromInclusive, toKey, toInclusive));
    }

    @Override
    public PCollectionsImmutableNavigableMap<K, V> headMap(K toKey, boolean inclusive) {
        return new PCollectionsImmutableNavigableMap<>(underlying.headMap(toKey, inclusive));
    }

    @Override
    public PCollectionsImmutableNavigableMap<K, V> tailMap(K fromKey, boolean inclusive) {
        return new PCollectionsImmutableNavigableMap<>(underlying.tailMap(fromKey, inclusive));
    }

    /**
     * The SortedMap forms use from inclusive, to exclusive. For example, with keys a, b, c, d:
     * subMap("b", "d") keeps b and c, headMap("c") keeps a and b, and tailMap("c") keeps c and d.
     */
    @Override
    public SortedMap<K, V> subMap(K fromKey, K toKey) {
        return subMap(fromKey, true, toKey, false);
    }

    @Override
    public SortedMap<K, V> headMap(K toKey) {
        return headMap(toKey, false);
    }

    @Override
    public SortedMap<K, V> tailMap(K fromKey) {
        return tailMap(fromKey, true);
    }

    @Override
    public Comparator<? super K> comparator() {
        return underlying.comparator();
    }

    @Override
    public K firstKey() {
        return underlying.firstKey();
    }

    @Override
    public K lastKey() {
        return underlying.lastKey();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash code come from the TreePMap. This map therefore equals any Map with
        // the same entries, including the unwrapped TreePMap itself.
        return this == o || underlying.equals(o);
    }

    @Override
    public int hashCode() {
        return underlying.hashCode();
    }

    @Override
    public String toString() {
        return underlying.toString();
    }
}
