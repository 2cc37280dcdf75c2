package co.lorbemex.android

/**
 * Receives SDK errors (see UjetErrorCode).
 */
public fun interface UjetErrorCallback {
  public fun onError(errorCode: Int)
}
