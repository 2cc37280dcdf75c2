package co.lorbemex.android

/**
 * Custom options to be used when the SDK is started.
 */
public class UjetStartOptions private constructor(builder: Builder) {

  /**
   * The menu key that should be used when starting.
   */
  public val menuKey: String? = builder.menuKey

  /**
   * The phone number that should be dialed.
   */
  public val ivrPhoneNumber: String? = builder.ivrPhoneNumber

  /**
   * The ticket ID that should be used when starting.
   */
  public val ticketId: String? = builder.ticketId

  /**
   * The unsigned custom data to be passed when starting.
   */
  public val unsignedCustomData: UjetCustomData? = builder.unsignedCustomData

  /**
   * The preferred contact channel.
   */
  public val preferredChannel: UjetPreferredChannel? = builder.preferredChannel

  /**
   * Whether the menu is in IVR mode.
   */
  public val isIvrMode: Boolean = builder.isIvrMode

  /**
   * Whether the splash screen should be skipped when starting.
   */
  public val isSkipSplash: Boolean = builder.isSkipSplash

  /**
   * Holds each option until build(). Every UjetStartOptions property reads its builder field once,
   * during build(), so later setter calls do not change an instance that was already built.
   */
  public class Builder {

    /**
     * Unset options stay at these defaults, so they reach UjetStartOptions as null or false.
     */
    internal var menuKey: String? = null
    internal var ivrPhoneNumber: String? = null
    internal var ticketId: String? = null
    internal var unsignedCustomData: UjetCustomData? = null
    internal var preferredChannel: UjetPreferredChannel? = null
    internal var isIvrMode: Boolean = false
    internal var isSkipSplash: Boolean = false

    /**
     * Builder method for customizing the menu key.
     * See [UjetStartOptions.menuKey].
     */
    public fun setMenuKey(menuKey: String?): Builder {
      // Null is accepted and clears the menu key.
      this.menuKey = menuKey
      return this
    }

    /**
     * Builder method for setting the IVR phone number.
     * See [UjetStartOptions.ivrPhoneNumber].
     */
    public fun setIvrPhoneNumber(ivrPhoneNumber: String): Builder {
      // Unlike the other nullable setters, this takes a non-null String, so it cannot put the
      // phone number back to null once set.
      this.ivrPhoneNumber = ivrPhoneNumber
      return this
    }

    /**
     * Builder method for setting the ticket ID.
     * See [UjetStartOptions.ticketId].
     */
    public fun setTicketId(ticketId: String?): Builder {
      this.ticketId = ticketId
      return this
    }

    /**
     * Builder method for setting unsigned custom data.
     * See [UjetStartOptions.unsignedCustomData].
     */
    public fun setUnsignedCustomData(unsignedCustomData: UjetCustomData?): Builder {
      this.unsignedCustomData = unsignedCustomData
      return this
    }

    /**
     * Builder method for setting the preferred channel.
     * See [UjetStartOptions.preferredChannel].
     */
    public fun setPreferredChannel(preferredChannel: UjetPreferredChannel?): Builder {
      this.preferredChannel = preferredChannel
      return this
    }

    /**
     * Builder method for customizing IVR mode.
     * See [UjetStartOptions.isIvrMode].
     */
    public fun setIvrMode(isIvrMode: Boolean): Builder {
      this.isIvrMode = isIvrMode
      return this
    }

    /**
     * Builder method for enabling skip splash.
     * See [UjetStartOptions.isSkipSplash].
     */
    public fun setSkipSplashEnabled(isSkipSplash: Boolean): Builder {
      // Stored as given; passing false turns skipping back off.
      this.isSkipSplash = isSkipSplash
      return this
    }

    /**
     * Builds a [UjetStartOptions] using the current properties set in the builder.
     */
    public fun build(): UjetStartOptions = UjetStartOptions(this)
  }
}
