package co.lorbemex.android.commons.libs.uson

/**
 * Name of a field in the JSON written and read by [Uson]. Without it the field's own name is used.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class SerializedName(val value: String)
