package com.misadex

// Joins every task of the collection, one after another.
suspend fun Collection<Task>.joinAll() {
    // An empty collection returns immediately.
    forEach {
        it.join()
    }
}
