package com.misadex

/** A task is a coroutine Job. */
typealias Task = kotlinx.coroutines.Job

// Joins every task of the collection, one after another.
suspend fun Collection<Task>.joinAll() {
    // An empty collection returns immediately.
    forEach {
        it.join()
    }
}
