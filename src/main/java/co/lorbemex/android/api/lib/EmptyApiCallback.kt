package co.lorbemex.android.api.lib

/**
 * An ApiCallback that ignores everything; override only what is needed.
 */
open class EmptyApiCallback<T> : ApiCallback<T>
