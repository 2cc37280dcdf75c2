package co.lorbemex.android

/**
 * Receives SDK events (session created, ended, resumed, links clicked, SDK terminated, ...).
 */
public interface UjetEventListener {
  public fun onEvent(eventType: UjetEventType, eventData: HashMap<*, *>)
}
