/*
 * Runs both pool operations under one private lock that guards the shared array and size.
 */
package pool

open class SynchronizedObjectPool(maxPoolSize: Int) : SimpleObjectPool(maxPoolSize) {
    private val lock = Any()

    override fun release(instance: Any) = synchronized(lock) { super.release(instance) }

    override fun acquire() = synchronized(lock) { super.acquire() }
}
