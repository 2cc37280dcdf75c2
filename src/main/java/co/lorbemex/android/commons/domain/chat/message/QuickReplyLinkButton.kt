/*
 * Quick-reply button whose link must be non-null, passing optional event parameters to the base.
 */
package co.lorbemex.android.commons.domain.chat.message

class QuickReplyLinkButton constructor(
    title: String,
    link: String,
    eventParams: HashMap<String, Any>?
) : QuickReplyButton(title, link, eventParams)
