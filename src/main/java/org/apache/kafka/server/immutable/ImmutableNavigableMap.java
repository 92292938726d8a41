package org.apache.kafka.server.immutable;

import org.apache.kafka.server.immutable.pcollections.PCollectionsImmutableNavigableMap;

import java.util.NavigableMap;

/**
 * A persistent navigable map: updated and removed return a new map and leave this one unchanged.
 */
public interface ImmutableNavigableMap<K, V> extends ImmutableMap<K, V>, NavigableMap<K, V> {

    /**
     * Keys must be Comparable, because the tree orders them by their natural order.
     */
    static <K extends Comparable<? super K>, V> ImmutableNavigableMap<K, V> empty() {
        return PCollectionsImmutableNavigableMap.empty();
    }

    static <K extends Comparable<? super K>, V> ImmutableNavigableMap<K, V> singleton(K key, V value) {
        return PCollectionsImmutableNavigableMap.singleton(key, value);
    }

    /**
     * The return type is narrowed, so chained updates keep the navigable type.
     */
    @Override
    ImmutableNavigableMap<K, V> updated(K key, V value);

    @Override
    ImmutableNavigableMap<K, V> removed(K key);
}
