/*
 * Declares an empty abstract class with no members or behavior.
 */
package co.lorbemex.android.app.chat;

public abstract class ChatBase {
}
