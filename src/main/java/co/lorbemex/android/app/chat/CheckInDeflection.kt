/*
 * Declares an empty internal class with no members, constructor parameters or behavior.
 */
package co.lorbemex.android.app.chat

internal class CheckInDeflection
