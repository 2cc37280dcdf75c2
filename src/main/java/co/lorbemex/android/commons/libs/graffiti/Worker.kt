/*
 * Runs image jobs on a fixed thread pool, handing out one queued job per call to doNext. enqueue
 * adds a job under the queue's lock and tries to hand it out. A memory-cache hit is answered
 * through MainLooper without using the pool; otherwise DoJob finds a file, decodes it, rounds its
 * corners and passes the bitmap to every cache the job lists. Each answered job calls next, which
 * hands out the following queued job under the same lock.
 */
package co.lorbemex.android.commons.libs.graffiti

import android.graphics.Bitmap

import co.lorbemex.android.commons.libs.graffiti.cache.BitmapMemCache
import co.lorbemex.android.commons.util.MainLooper

import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Worker to process multiple image tasks concurrently
 */
internal object Worker {

    private val jobs: Queue<Job> = LinkedList()
    private val processors = Runtime.getRuntime().availableProcessors()
    /**
     * Uses half the cores, and at least one thread: 8 cores give 4 threads, 3 cores give 1, and 1
     * core gives 1.
     */
    private val executorService: ExecutorService = Executors.newFixedThreadPool(
            if (processors > 1) processors / 2 else 1)

    /**
     * Callers must hold the jobs lock. Takes at most one job per call; a job whose cacheKey is
     * null is removed from the queue without being run or answered.
     */
    private fun doNext() {
        if (!jobs.isEmpty()) {
            jobs.poll()?.also { job ->
                job.cacheKey?.also { cacheKey ->
                    BitmapMemCache.getCache(cacheKey)?.also { bmp ->
                        MainLooper.post {
                            job.callback?.onReady(bmp)
                            next()
                        }
                        // Returns before reaching the pool, so a cached bitmap skips loading and
                        // decoding.
                        return
                    }

                    executorService.execute(DoJob(job))
                }
            }
        }
    }

    private fun next() {
        synchronized(jobs) {
            doNext()
        }
    }

    fun enqueue(job: Job) {
        synchronized(jobs) {
            jobs.add(job)
            doNext()
        }
    }

    private class DoJob(private val job: Job) : Runnable {
        override fun run() {
            try {
                var finalBitmap: Bitmap?

                job.cacheKey?.also { cacheKey ->
                    finalBitmap = BitmapMemCache.getCache(cacheKey)
                    // The cache is checked again because the bitmap may have been stored after
                    // doNext looked.
                    if (finalBitmap != null) {
                        notifyOnReady(finalBitmap)
                        return
                    }

                    //Start to decode
                    job.decoder?.also {

                        //Try to find a suitable loader return an availale file
                        val imageFile = job.imageLoaders
                                .firstNotNullOfOrNull { it.load() } ?: kotlin.run {
                            // Loaders are tried in order and the first non-null file is used; if
                            // every loader returns null, the job fails.
                            notifyOnFailed()
                            return
                        }

                        finalBitmap = job.decoder?.decode(imageFile)
                        if (finalBitmap == null) {
                            notifyOnFailed()
                            return
                        }

                        //Apply rounded corner if needed
                        job.decoder?.getRoundedCornerBitmap(finalBitmap!!, job.radius)?.also { newBitmap ->
                            finalBitmap = newBitmap
                            // onReady is sent only when the rounding step returns a bitmap; the
                            // caches below still get the decoded bitmap either way.
                            notifyOnReady(newBitmap)
                        }

                        // Every cache is offered the bitmap; a cache that throws is logged, and
                        // the remaining caches still run.
                        job.bitmapCaches.forEach {
                            try {
                                finalBitmap?.also { bitmap -> it.cache(bitmap) }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        //All done
                        return
                    }

                    // Reached when the job has no decoder.
                    notifyOnFailed()
                }
            } catch (e: Exception) {
                notifyOnFailed()
            } finally {
                // Runs on every exit, including early returns and failures, so the queue keeps
                // moving; the posted callbacks call next again on their side.
                next()
            }
        }

        private fun notifyOnReady(bitmap: Bitmap) {
            MainLooper.post {
                job.callback?.onReady(bitmap)
                next()
            }
        }

        private fun notifyOnFailed() {
            MainLooper.post {
                job.callback?.onFailed()
                next()
            }
        }
    }
}
