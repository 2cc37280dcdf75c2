package co.lorbemex.android

/**
 * Version info.
 */
public object UjetVersion {
  /**
   * Build version in major.minor.patch form.
   */
  public const val BUILD: String = "2.16.0"

  /**
   * Sprint number.
   */
  public const val SPRINT_NUMBER: String = "26.2"
}
