package co.lorbemex.android

/**
 * Lets the host answer the web forms that a chat asks for.
 */
public interface UjetWebFormListener {

  /**
   * Called with the form's data; the host answers through the callback.
   */
  public fun ujetWebFormDidReceive(webForm: Map<String, Any>, callback: UjetWebFormCallback)
}
