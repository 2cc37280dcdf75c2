package co.lorbemex.android.data.model

/**
 * A deflection offered to the end user during a call.
 */
class CallDeflection(val type: CallDeflectionType)
