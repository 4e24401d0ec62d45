package com.misadex

/** The service's connection state; the service reports it as the ordinal. */
enum class ServiceState {
    /**
     * The ordinal crosses the binder, so reordering entries changes what clients read, e.g.
     * Connected is 2.
     */
    Idle, Connecting, Connected, Stopping, Stopped;

    /**
     * Only these two states have anything to stop; start() refuses to run in them.
     */
    val canStop: Boolean get() = this == Connecting || this == Connected
    val connected: Boolean get() = this == Connected
}

typealias StatusCode = ServiceState
typealias ConnectionState = ServiceState
