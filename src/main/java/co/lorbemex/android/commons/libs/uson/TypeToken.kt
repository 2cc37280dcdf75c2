package co.lorbemex.android.commons.libs.uson

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Keeps a full generic type at runtime. Create it as an anonymous subclass:
 * `object : TypeToken<HashMap<String, Any?>>() {}`.
 */
abstract class TypeToken<T> protected constructor() {
    val type: Type =
        (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
