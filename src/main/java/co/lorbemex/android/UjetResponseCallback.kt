package co.lorbemex.android

/**
 * Told when a request such as Ujet.disconnect has finished.
 */
public interface UjetResponseCallback {
  public fun onFinished()
}
