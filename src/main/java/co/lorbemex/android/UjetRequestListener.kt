package co.lorbemex.android

/**
 * Implemented by the host Application: signs the SDK's payloads and gives the push token.
 */
public interface UjetRequestListener {

  /**
   * Asks the host to sign the payload (a JWT) and to answer through the callback.
   */
  public fun onSignPayloadRequest(
    payload: Map<String, Any>,
    ujetPayloadType: UjetPayloadType,
    tokenCallback: UjetTokenCallback
  )

  /**
   * Returns the device's push token, or null if the host has none.
   */
  public fun onRequestPushToken(): String?
}
