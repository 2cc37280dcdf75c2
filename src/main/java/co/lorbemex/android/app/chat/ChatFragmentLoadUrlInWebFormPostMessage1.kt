/*
 * Declares an empty internal class with no members, fields or behavior.
 */
package co.lorbemex.android.app.chat

internal class ChatFragmentLoadUrlInWebFormPostMessage1 internal constructor()
