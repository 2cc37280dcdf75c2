package co.lorbemex.android.internal

import co.lorbemex.android.UjetEventType
import co.lorbemex.android.app.common.SessionEventData
import co.lorbemex.android.common.util.EventNotificationDataHelper
import co.lorbemex.android.libs.logger.Logger

import java.util.HashMap

/**
 * Keeps SessionCreated and SessionEnded paired for the listener. A second start, or an end with no
 * start, only logs a warning and sends nothing.
 */
class UjetEventNotificationManager {
  companion object {
    @Volatile
    private var instance: UjetEventNotificationManager? = null

    @JvmStatic
    fun getInstance(): UjetEventNotificationManager {
      // @Volatile makes the published instance visible across threads. The second null check
      // inside synchronized stops two racing threads from each creating one.
      return instance ?: synchronized(this) {
        instance ?: UjetEventNotificationManager().also {
          instance = it
        }
      }
    }

    /**
     * Lives on the companion, so it needs no instance and leaves session state untouched. With no
     * listener set, nothing is sent.
     */
    @JvmStatic
    fun notifyMessageLinkClicked(eventData: HashMap<String, String>) {
      UjetInternal.ujetEventListener?.onEvent(
        UjetEventType.MessageLinkClicked, eventData
      )
    }
  }

  var isSessionActive = false
    private set
  var isSessionResumed = false
  var isPaused = false

  var sessionId: String = ""

  /**
   * Notify the [SessionEnded] event, if previously created [SessionCreated] event.
   *
   * This will set [isSessionActive] and [isSessionResumed] to false.
   */
  fun notifySessionEnded(eventData: SessionEventData) {
    if (!isSessionActive) {
      Logger.w("communicationSessionEnded called before communicationSessionStarted")
      return
    }

    // Cleared even when no listener is set, so the next start is accepted and is not taken for a
    // resumed session unless its screen marks it again.
    isSessionActive = false
    isSessionResumed = false

    UjetInternal.ujetEventListener
      ?.onEvent(
        UjetEventType.SessionEnded,
        EventNotificationDataHelper.createSessionEvent(
          UjetEventType.SessionEnded,
          eventData
        )
      )
  }

  fun notifySessionStarted(eventData: SessionEventData) {
    if (isSessionActive) {
      Logger.w("Duplicate call to communicationSessionStarted")
      return
    }

    isSessionActive = true

    UjetInternal.ujetEventListener
      ?.onEvent(
        UjetEventType.SessionCreated,
        EventNotificationDataHelper.createSessionEvent(
          UjetEventType.SessionCreated,
          eventData
        )
      )

    // Sent only after SessionCreated, and only when isSessionResumed is set. It carries the current
    // sessionId; isSessionResumed is reset when the session ends.
    if (isSessionResumed) {
      UjetInternal.ujetEventListener?.onEvent(
        UjetEventType.SessionResumed,
        EventNotificationDataHelper.createResumeSessionEvent(
          UjetEventType.SessionResumed,
          sessionId
        )
      )
    }
  }
}
