/*
 * Checks JVM-only library code through its public calls: object pools, issuer lookup among CA
 * certificates, thread and coroutine starters, a copy-on-write map, an atomic non-null delegate,
 * child coroutine scopes and a log formatter. Each test builds its own inputs, so none depends on
 * another's state.
 */
package co.lorbemex.android

import com.twilio.util.CopyOnWriteMap
import com.twilio.util.CustomFormatter
import com.twilio.util.atomicNotNull
import com.twilio.util.newChildCoroutineScope
import coroutines.startCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import pool.SimpleObjectPool
import pool.SynchronizedObjectPool
import threads.startThread
import tls.IssuerChainIndex
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit.SECONDS
import java.util.logging.Level
import java.util.logging.LogRecord
import kotlin.coroutines.Continuation
import kotlin.properties.Delegates
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The library folders that need no Android: each through its own public calls, on input of its own. They run in
 * Robolectric's sandbox all the same: outside it, Kotlin's first Random reads android.os.Build off the classpath and
 * leaves that class broken for the Robolectric tests after it in the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryFoldersTest {
    @Test
    fun poolHandsBackTheLastReleasedAndKeepsAtMostItsSize() {
        // Capacity must be positive. An empty pool returns null and does not create objects.
        assertThrows(IllegalArgumentException::class.java) { SimpleObjectPool(0) }
        val pool = SimpleObjectPool(2)
        assertNull(pool.acquire())
        val first = Any()
        val second = Any()
        // release returns true while there is room. It throws on an object already held, and
        // returns false once the pool is full.
        assertTrue(pool.release(first))
        assertTrue(pool.release(second))
        assertThrows(IllegalStateException::class.java) { pool.release(first) }
        assertFalse(pool.release(Any()))
        // Objects come back last released first.
        assertSame(second, pool.acquire())
        assertSame(first, pool.acquire())
        assertNull(pool.acquire())
    }

    @Test
    fun synchronizedPoolKeepsItsLimitUnderConcurrentReleases() {
        val pool = SynchronizedObjectPool(50)
        val workers = Executors.newFixedThreadPool(4)
        // Four threads release 100 objects each, 400 in all, yet the pool ends holding exactly its
        // 50.
        repeat(4) { workers.execute { repeat(100) { pool.release(Any()) } } }
        workers.shutdown()
        assertTrue(workers.awaitTermination(10, SECONDS))
        // acquire returns null when empty, which ends the sequence, so the count is the number
        // held.
        assertEquals(50, generateSequence { pool.acquire() }.count())
    }

    @Test
    fun issuerIndexFindsTheCaWhoseKeyVerifiesTheSignature() {
        val certificates = javaClass.getResourceAsStream("/tls/same-name-roots.pem")!!.use {
            CertificateFactory.getInstance("X.509").generateCertificates(it).map { cert -> cert as X509Certificate }
        }
        // Two roots named alike; the leaf is signed by the second.
        val (rootA, rootB, leaf) = certificates
        // Lookup goes by signature, not just name: both roots share a name, but only rootB comes
        // back, and a lone rootA gives null.
        assertSame(rootB, IssuerChainIndex(rootA, rootB).findIssuer(leaf))
        assertNull(IssuerChainIndex(rootA).findIssuer(leaf))
        // The leaf is not rootA's issuer either.
        assertNull(IssuerChainIndex(leaf).findIssuer(rootA))
        // Equality ignores the order in which the certificates are given.
        assertEquals(IssuerChainIndex(rootA, rootB), IssuerChainIndex(rootB, rootA))
    }

    @Test
    fun startThreadRunsTheBlockWithItsSettings() {
        val ran = CountDownLatch(1)
        var runner: Thread? = null
        val thread = startThread(daemon = true, name = "library-worker", priority = Thread.MIN_PRIORITY) {
            runner = Thread.currentThread()
            ran.countDown()
        }
        assertTrue(ran.await(5, SECONDS))
        thread.join()
        assertSame(thread, runner)
        assertEquals("library-worker", thread.name)
        assertTrue(thread.isDaemon)
        assertEquals(Thread.MIN_PRIORITY, thread.priority)
        // With start false the thread is built but not started, so its state is NEW. With no
        // priority given, it takes the calling thread's.
        val idle = startThread(start = false) {}
        assertEquals(Thread.State.NEW, idle.state)
        assertEquals(Thread.currentThread().priority, idle.priority)
    }

    @Test
    fun startCoroutineRunsTheBlockOnItsCompletionsDispatcher() {
        val executor = Executors.newSingleThreadExecutor { Thread(it, "library-dispatcher").apply { isDaemon = true } }
        val result = CompletableFuture<Any?>()
        // This is a suspend block with a String receiver. startCoroutine passes "work" as the
        // receiver.
        val block: suspend String.() -> Any? = { "$this on ${Thread.currentThread().name}" }
        // The continuation's context holds the executor's dispatcher, so the block runs on that
        // thread. Its result then completes the future.
        block.startCoroutine("work", Continuation(executor.asCoroutineDispatcher()) { result.complete(it.getOrThrow()) })
        assertEquals("work on library-dispatcher", result.get(5, SECONDS))
        executor.shutdown()
    }

    @Test
    fun copyOnWriteMapWritesNewSnapshots() {
        val map = CopyOnWriteMap(mapOf("a" to 1))
        // The keys are read once here. Later writes replace the map's snapshot, so this set keeps
        // showing only a.
        val snapshot = map.keys
        assertNull(map.put("b", 2))
        // set returns the previous value.
        assertEquals(1, map.set("a", 3))
        assertEquals(setOf("a"), snapshot)
        // For a key already present, putIfAbsent returns null and never calls the lambda. For a
        // new key it stores and returns the computed value.
        assertNull(map.putIfAbsent("a") { fail("an existing key computes nothing"); 0 })
        assertEquals(4, map.putIfAbsent("c") { 4 })
        assertNull(map.remove("missing"))
        assertEquals(2, map.remove("b"))
        // clear hands back the contents it removed.
        assertEquals(mapOf("a" to 3, "c" to 4), map.clear())
        assertTrue(map.isEmpty())
    }

    private class Session {
        var token: String by Delegates.atomicNotNull()
    }

    @Test
    fun atomicNotNullThrowsUntilAssigned() {
        val session = Session()
        // Reading before any assignment throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { session.token }
        session.token = "t1"
        assertEquals("t1", session.token)
    }

    @Test
    fun childScopeEndsWithItsParentAndKeepsSiblingsApart() = runBlocking {
        val parent = CoroutineScope(Job())
        val child = parent.newChildCoroutineScope(Dispatchers.Default)
        assertTrue(child.coroutineContext.job in parent.coroutineContext.job.children)
        // The handler takes the failure. The sibling async that still succeeds afterwards shows
        // that one failed child leaves the child scope running.
        child.launch(CoroutineExceptionHandler { _, _ -> }) { error("one child fails") }.join()
        assertEquals("sibling done", child.async { "sibling done" }.await())
        // Cancelling the parent job also cancels the child scope's job.
        parent.cancel()
        assertTrue(child.coroutineContext.job.isCancelled)
    }

    @Test
    fun customFormatterWritesThreadLevelMessageAndTrace() {
        // {0} in the message is filled from parameters, which gives "disk C full".
        val record = LogRecord(Level.WARNING, "disk {0} full").apply {
            parameters = arrayOf("C")
            thrown = IllegalStateException("no space")
        }
        val line = CustomFormatter().format(record)
        // After a bracketed opening field come the thread id in brackets, the level, the message,
        // a colon, and the exception's trace on the next line.
        val head = "][${Thread.currentThread().id}] WARNING: disk C full:\njava.lang.IllegalStateException: no space"
        assertTrue(line, line.startsWith("[") && head in line)
    }
}
