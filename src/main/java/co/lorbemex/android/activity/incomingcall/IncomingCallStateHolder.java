package co.lorbemex.android.activity.incomingcall;

/**
 * Empty abstract class with no members, so it cannot be instantiated.
 */
public abstract class IncomingCallStateHolder {}
