package co.lorbemex.android

/**
 * Receives SDK errors (see UjetErrorCode).
 */
public fun interface UjetErrorListener {

  /**
   * @return true if the host handled the error, false to let the SDK handle it.
   */
  public fun onError(errorCode: Int): Boolean
}
