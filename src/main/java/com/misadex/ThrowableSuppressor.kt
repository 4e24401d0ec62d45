/*
 * Adds and reads a throwable's suppressed exceptions via reflection; the nested object looks up
 * both Throwable methods once, and the open methods reuse those cached handles.
 */
package com.misadex

import java.lang.reflect.Method

abstract class ThrowableSuppressor {
    internal object SuppressedMethods {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods

            // Matching the first parameter type as well picks the Throwable-taking overload.
            addSuppressedMethod = methods.find {
                it.name == "addSuppressed" &&
                    it.parameterTypes.firstOrNull() == Throwable::class.java
            }
            getSuppressedMethod = methods.find { it.name == "getSuppressed" }
        }
    }

    open fun addSuppressed(main: Throwable, inner: Throwable) {
        SuppressedMethods.addSuppressedMethod?.invoke(main, inner)
    }

    open fun getSuppressedList(t: Throwable): List<Throwable> {
        // If getSuppressed was not found, the list comes back empty.
        return SuppressedMethods.getSuppressedMethod
            ?.invoke(t)
            ?.let { it as Array<Throwable> }
            ?.asList()
            .orEmpty()
    }

    open fun createStrategy(): SuppressStrategy {
        return ReflectionSuppressStrategy()
    }
}
