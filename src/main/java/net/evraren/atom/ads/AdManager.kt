package net.evraren.atom.ads

import android.app.Activity
import com.misadex.AdTracker
import com.misadex.DebugLog
import com.misadex.SubscriptionManager
import com.misadex.runMain

/**
 * The ad SDK's readiness (it is ready once the remote config brings an ad app id) and the events
 * the ad views and managers report.
 */
object AdManager {

    enum class AdPosition { INTERSTITIAL_MAIN, BANNER_MAIN, BANNER_SETTINGS, BANNER_NODE_LIST, APP_OPEN_AD, REWARD_FULL_CHECK_IN }

    enum class AdState { IDLE, LOADING, LOADED, FAILED }

    @Volatile
    private var ready = false
    /**
     * Keyed requests in insertion order; putting an existing key again keeps its place and
     * replaces its block.
     */
    private val pending = LinkedHashMap<String, () -> Unit>()

    /** The config's ad app id: the SDK is ready while one is set; waiting requests run then. */
    fun onAdAppId(appId: String) {
        // An empty id makes the SDK not ready again, but waiting requests stay queued.
        ready = appId.isNotEmpty()
        if (!ready) return
        // Blocks are copied and cleared under the lock, then run outside it.
        val blocks = synchronized(pending) { pending.values.toList().also { pending.clear() } }
        blocks.forEach { runMain { it() } }
    }

    fun isReady(): Boolean = ready
    fun isSdkReady(): Boolean = ready
    fun isSdkInitialized(): Boolean = ready

    /** Runs block now when ready, else once ready; a later block for the same key replaces it. */
    fun runWhenReady(key: String, block: () -> Unit) {
        // When ready, the block runs at once on the caller's thread rather than through runMain.
        if (ready) {
            block()
            return
        }
        synchronized(pending) { pending[key] = block }
    }

    /** App-open ads are for users without premium. */
    fun isSplashEnabled(): Boolean = !SubscriptionManager.instance.isPremium()

    fun hideLoading(activity: Activity) {
        DebugLog.d("Ad overlay closed on ${activity.localClassName}")
    }

    fun onInterstitialFinished(activity: Activity) {
        DebugLog.d("Interstitial finished on ${activity.localClassName}")
    }

    /** Loads the reward ad again after it closed or failed to play. */
    fun reloadAd(activity: Activity) {
        // The manager needs the activity before it can load.
        RewardAdManager.getInstance().setActivity(activity)
        RewardAdManager.getInstance().load(AdPosition.REWARD_FULL_CHECK_IN)
    }

    fun onInterstitialClicked(position: AdPosition) = AdTracker.onEvent("click", position)
    fun onAdClicked(position: AdPosition) = AdTracker.onEvent("click", position)
    fun reportClick(position: AdPosition) = AdTracker.onEvent("click", position)
    fun reportAdEvent(position: AdPosition) = AdTracker.onEvent("event", position)
}
