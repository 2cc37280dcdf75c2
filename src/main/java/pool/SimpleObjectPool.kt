/*
 * Fixed-capacity stack of reusable objects: release pushes onto the array, acquire pops the most
 * recently released one, and size marks the occupied prefix.
 */
package pool

open class SimpleObjectPool(maxPoolSize: Int): ObjectPool {
    init {
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
    }

    private val pool: Array<Any?> = arrayOfNulls(maxPoolSize)
    private var size: Int = 0

    private operator fun contains(element: Any): Boolean {
        // Compares by identity, not equals, and scans only the occupied slots.
        return (0 until size).any { pool[it] === element }
    }

    override fun release(instance: Any): Boolean {
        if (instance in this) {
            throw IllegalStateException("Already in the pool!")
        }
        // When the pool is full, this returns false and does not store the instance.
        if (size < pool.size) {
            pool[size] = instance
            size++
            return true
        }
        return false
    }

    override fun acquire(): Any? {
        return if (size > 0) {
            val instance = pool[size - 1]
            // Clearing the slot drops the pool's reference, so the handed-out object isn't held
            // twice.
            pool[size - 1] = null
            size--
            instance
        } else {
            null
        }
    }
}
