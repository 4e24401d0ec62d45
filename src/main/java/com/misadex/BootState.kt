/*
 * The boot states SubscriptionManager publishes: Failed carries why the config load failed, and
 * Ready.degraded marks running on the saved config.
 */
package com.misadex

/** The steps of the app's start. */
sealed class BootState {
    object Initializing : BootState()
    object LoadingConfig : BootState()
    data class Ready(val degraded: Boolean = false) : BootState()
    data class Failed(val reason: InitErrorReason) : BootState()
    object ActionRequired : BootState()
}

enum class InitErrorReason { NETWORK, SERVER, CLIENT, TIMEOUT, UNKNOWN }
