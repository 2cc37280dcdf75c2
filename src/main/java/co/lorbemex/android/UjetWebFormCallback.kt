package co.lorbemex.android

/**
 * The listener interface for receiving web form events.
 */
public interface UjetWebFormCallback {

  /**
   * Called when an event happens in the web form.
   */
  public fun onEvent(event: Map<String?, Any?>)

  /**
   * Called when an error occurs in the web form.
   */
  public fun onError()
}
