package co.lorbemex.android

/**
 * The host's answer to UjetRequestListener.onSignPayloadRequest.
 */
public interface UjetTokenCallback {

  /**
   * Called with the signed payload.
   */
  public fun onToken(token: String?)

  /**
   * Called when the payload could not be signed.
   */
  public fun onError()
}
