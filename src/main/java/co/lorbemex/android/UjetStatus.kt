package co.lorbemex.android

/**
 * What the SDK is running now, as returned by Ujet.getStatus.
 */
public enum class UjetStatus {
  None,
  InChat,
  InVoiceCall,
  InPstnCall
}
