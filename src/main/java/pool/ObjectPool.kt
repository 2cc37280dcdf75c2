/*
 * Contract for a pool that hands out and takes back instances.
 */
package pool

interface ObjectPool {
    fun acquire(): Any?
    fun release(instance: Any): Boolean
}
