package co.lorbemex.android.data.repository

import java.util.concurrent.atomic.AtomicInteger

/**
 * Hands out the local ids that order the messages of a chat. History loading moves [counter] on
 * past the ids it used.
 */
class ChatLocalIdGenerator {
    val counter = AtomicInteger()

    fun getChatLocalId(): Int = counter.incrementAndGet()
}
