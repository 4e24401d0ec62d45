package com.misadex

import androidx.annotation.VisibleForTesting
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The app's start (clock, remote config) and the user's subscription. Nothing in the app grants
 * premium: users are not premium, so they get ads.
 */
class SubscriptionManager {

    companion object {
        /** Set by the application at start. */
        @Volatile
        lateinit var instance: SubscriptionManager

        /** Returns once the premium check of the current start is done. */
        suspend fun awaitPremium() = instance.premiumChecked.await()
    }

    /**
     * Starts at Initializing until the first boot step runs.
     */
    private val state = MutableStateFlow<BootState>(BootState.Initializing)
    private val staleConfig = MutableStateFlow(false)
    /**
     * Completed once on the first clock check; later boots cannot complete it again.
     */
    private val premiumChecked = CompletableDeferred<Unit>()
    private var started = false
    private var clockChecked = false
    private var message = ""

    @VisibleForTesting
    internal var premium = false

    fun getStateFlow(): StateFlow<BootState> = state

    /** True while the app runs on a saved config that could not be refreshed. */
    fun getShowPaywallFlow(): StateFlow<Boolean> = staleConfig

    /** Starts the boot, once. */
    fun onTrialCheck() {
        // Repeat calls do nothing; retryOnError runs the boot again.
        if (started) return
        started = true
        retryOnError()
    }

    /** Restart: the whole boot again. */
    fun retryOnError() {
        // Clearing the flag makes the clock check run again before the config.
        clockChecked = false
        confirmPending()
    }

    /** Retry: the step that failed again. */
    fun confirmPending() {
        runMain {
            if (!clockChecked) {
                state.value = BootState.Initializing
                // TimeSync.sync catches its own errors, so a failed sync still counts as checked.
                TimeSync.sync()
                clockChecked = true
                // Awaiting callers are released even when no server time could be read.
                premiumChecked.complete(Unit)
            }
            state.value = BootState.LoadingConfig
            // refresh() with no age always fetches, so each Restart or Retry makes a request.
            val result = AdConfigSync.refresh()
            state.value = when {
                // A failure with a saved config asks the user instead of failing the boot.
                result is AdConfigSync.Result.Failure && AdConfigSync.hasSaved() -> BootState.ActionRequired
                result is AdConfigSync.Result.Failure -> BootState.Failed(result.reason)
                else -> {
                    // A fresh config clears the stale flag set by an earlier OK.
                    staleConfig.value = false
                    message = AdConfigSync.config.message
                    BootState.Ready(degraded = false)
                }
            }
        }
    }

    /** OK on the ActionRequired dialog: run on the saved config. */
    fun onResume() {
        // OK only acts while the dialog's state holds, so a late tap after another state does
        // nothing.
        if (state.value != BootState.ActionRequired) return
        staleConfig.value = true
        state.value = BootState.Ready(degraded = true)
    }

    /** The config's message, once; "" after that. */
    fun getErrorMessageOnce(): String = message.also { message = "" }

    fun isPremium(): Boolean = premium

    /**
     * With premium never set, this is always true.
     */
    fun isExpired(): Boolean = !isPremium()
}
