/*
 * Property delegate that keeps a non-null value in an atomic reference and throws
 * IllegalStateException, naming the property, when read before any value is set.
 */
package com.twilio.util

import kotlinx.atomicfu.atomic
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class AtomicNotNullVar<T : Any> : ReadWriteProperty<Any?, T> {

    private var value: T? by atomic(null)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return value
            ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }
}
