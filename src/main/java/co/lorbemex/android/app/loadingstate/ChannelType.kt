package co.lorbemex.android.app.loadingstate

/**
 * The channel a screen is opened for: a channel of the selected menu, or the redirection the
 * menu carries instead of its channels.
 */
public enum class ChannelType {
    ChannelNone,
    ChannelCall,
    ChannelChat,
    ChannelEmail,
    ChannelPstnCall,
    ChannelScheduleCall,
    ChannelVoiceMail,
    ChannelExternalDeflectionLinks,
    ChannelRedirectionWebsite,
    ChannelRedirectionPhoneCall,
    ChannelRedirectionMessage,
    ChannelRedirectionVoiceMail
}
