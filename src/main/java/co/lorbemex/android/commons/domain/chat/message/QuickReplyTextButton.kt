/*
 * Quick-reply button with only a title; link and event parameters stay null.
 */
package co.lorbemex.android.commons.domain.chat.message

class QuickReplyTextButton constructor(
    title: String
) : QuickReplyButton(title)
