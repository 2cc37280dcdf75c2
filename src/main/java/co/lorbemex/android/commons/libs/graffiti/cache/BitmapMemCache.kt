/*
 * Keeps decoded bitmaps in one process-wide LruCache shared by every instance, limited to an
 * eighth of the heap and measured in KiB. Each instance is bound to one key and stores under it;
 * the companion reads, removes or clears entries by key. Reads take the read side of a shared
 * ReentrantReadWriteLock. Writes first release the calling thread's own read holds, then take the
 * write side, and restore those holds before letting go.
 */
package co.lorbemex.android.commons.libs.graffiti.cache

import android.graphics.Bitmap
import android.util.LruCache

import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Caches bitmap into memory
 */
internal class BitmapMemCache internal constructor(private val cacheKey: String) : BitmapCache {

    companion object {
        private val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        /**
         * Example: a 256 MiB heap gives maxMemory 262144 KiB and a cache size of 32768 KiB.
         */
        private val cacheSize = maxMemory / 8
        private val LRU_CACHE: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(cacheSize) {
            override fun sizeOf(key: String, bitmap: Bitmap): Int {
                // Counts in KiB to match cacheSize: a 1000x1000 ARGB_8888 bitmap of 4000000 bytes
                // counts as 3906.
                return bitmap.byteCount / 1024
            }
        }
        private val lock = ReentrantReadWriteLock()

        fun clear() {
            lock.readLock().run {
                // Unlock read lock
                val readLockCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
                for (i in 0 until readLockCount) {
                    unlock()
                }

                // Acquire write lock
                lock.writeLock().apply {
                    lock()
                    try {
                        LRU_CACHE.evictAll()
                    } finally {
                        // Downgrade to read lock
                        for (i in 0 until readLockCount) {
                            // Re-taking the read holds before releasing the write lock leaves the
                            // thread with as many read holds as it entered with; for example, 2
                            // released means 2 re-taken.
                            this@run.lock()
                        }
                        // Now release write lock
                        unlock()
                    }
                }
            }
        }

        fun getCache(cacheKey: String): Bitmap? {
            lock.readLock().apply {
                lock()
                try {
                    // Returns null when the key is absent or has been evicted.
                    return LRU_CACHE[cacheKey]
                } finally {
                    unlock()
                }
            }
        }

        fun remove(cacheKey: String): Bitmap? {
            lock.readLock().run {

                // Unlock read lock
                val readLockCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
                for (i in 0 until readLockCount) {
                    unlock()
                }

                // Acquire write lock
                lock.writeLock().apply {
                    lock()
                    try {
                        // Returns the removed bitmap, or null if none was stored.
                        return LRU_CACHE.remove(cacheKey)
                    } finally {
                        // Downgrade to read lock
                        for (i in 0 until readLockCount) {
                            this@run.lock()
                        }
                        // Now release write lock
                        unlock()
                    }
                }
            }
        }
    }

    override fun cache(bitmap: Bitmap): Boolean {
        lock.readLock().run {

            // Unlock read lock
            val readLockCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
            for (i in 0 until readLockCount) {
                unlock()
            }

            // Acquire write lock
            lock.writeLock().apply {
                lock()
                try {
                    LRU_CACHE.put(cacheKey, bitmap)
                } finally {
                    // Downgrade to read lock
                    for (i in 0 until readLockCount) {
                        this@run.lock()
                    }
                    // Now release write lock
                    unlock()
                }
            }
        }

        // Always reports success.
        return true
    }
}
