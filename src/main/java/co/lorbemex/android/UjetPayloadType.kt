package co.lorbemex.android

/**
 * Kind of payload the host is asked to sign.
 */
public enum class UjetPayloadType {
  AuthToken,
  CustomData
}
