/*
 * A map whose reads go to an immutable snapshot held in an atomic reference. Each write copies the
 * snapshot, edits the copy and swaps it in with compare-and-set, retrying when another writer
 * swapped first. Views from entries, keys and values keep showing the snapshot that was current
 * when they were fetched.
 */
package com.twilio.util

import kotlinx.atomicfu.atomic

/**
 * Read-only [Map] implementation which uses copy-on-write semantic on operations [set], [put], [putIfAbsent],
 * [remove] and [clear].
 */
class CopyOnWriteMap<K : Any, V : Any>(initWith: Map<K, V> = emptyMap()) : Map<K, V> {

    @PublishedApi
    internal val map = atomic(initWith.toMap())

    override val entries: Set<Map.Entry<K, V>> get() = map.value.entries

    override val keys: Set<K> get() = map.value.keys

    override val size: Int get() = map.value.size

    override val values: Collection<V> get() = map.value.values

    override fun isEmpty(): Boolean = map.value.isEmpty()

    override fun containsKey(key: K): Boolean = map.value.containsKey(key)

    override fun containsValue(value: V): Boolean = map.value.containsValue(value)

    override fun get(key: K): V? = map.value[key]

    operator fun set(key: K, value: V): V? = put(key, value)

    /** Replaces the content with an empty map and returns the previous content. */
    fun clear(): Map<K, V> = map.getAndSet(emptyMap())

    fun put(key: K, value: V): V? {
        var prevValue: V?
        do {
            // If another writer replaced the map after this read, compareAndSet fails and the copy
            // is rebuilt from the newer snapshot, so concurrent puts are not lost.
            val cached = map.value
            val nextVal = cached.toMutableMap()
            prevValue = nextVal.put(key, value)
        } while (!map.compareAndSet(cached, nextVal))
        return prevValue
    }

    /**
     * Returns the newly stored value, or null if the key is present, including when it appears
     * during a retry. getValue runs at most once and its result is reused across retries.
     */
    inline fun putIfAbsent(key: K, getValue: () -> V): V? {
        var computed: V? = null
        do {
            val cached = map.value
            if (cached.containsKey(key)) {
                return null
            }
            if (computed == null) {
                computed = getValue()
            }
            val nextVal = cached.toMutableMap()
            nextVal[key] = computed!!
        } while (!map.compareAndSet(cached, nextVal))
        return computed
    }

    fun remove(key: K): V? {
        var prevValue: V?
        do {
            val cached = map.value
            // An absent key returns null without copying or swapping the map.
            if (!cached.containsKey(key)) {
                return null
            }
            val nextVal = cached.toMutableMap()
            prevValue = nextVal.remove(key)
        } while (!map.compareAndSet(cached, nextVal))
        return prevValue
    }
}
