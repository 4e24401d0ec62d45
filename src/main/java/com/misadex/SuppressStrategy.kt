package com.misadex

/**
 * How a suppressed exception is attached to and read from another.
 */
interface SuppressStrategy {
    /**
     * main gets inner as a suppressed exception.
     */
    fun addSuppressed(main: Throwable, inner: Throwable)

    fun getSuppressedList(t: Throwable): List<Throwable>
}

/**
 * The strategy that goes through Throwable's own methods, looked up by reflection.
 */
class ReflectionSuppressStrategy : ThrowableSuppressor(), SuppressStrategy
