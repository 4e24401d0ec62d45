/*
 * Keeps one reusable interstitial slot per ad position behind a process-wide singleton, and loads,
 * retries and shows ads through the Apex Adx SDK. Callers set an activity, load a position, check
 * isLoaded or isFailed, then call showAd. Each slot moves between IDLE, LOADING, LOADED and
 * FAILED. SDK load and play callbacks are posted to the main looper, where the retry handler and
 * the timeout coroutine also run. Each load attempt reads the unit id and retry limit from
 * AdConfigSync, and a close stamps the shared time behind the 10 second cooldown.
 */
package net.evraren.atom.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.misadex.AdConfigSync
import com.misadex.AdTracker
import com.apex.adx.ApexAdxInterstitial
import com.apex.adx.domain.ApexAdxError
import com.apex.adx.listener.ApexAdxInterstitialListener
import com.apex.adx.req.ApexAdxInterstitialRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.evraren.atom.ads.AdManager.AdPosition
import net.evraren.atom.ads.AdManager.AdState
import java.lang.ref.WeakReference

class InterstitialAdManager {
    private var lastCloseTimeMillis = 0L
    private val intervalMillis = 10_000L
    /**
     * Held weakly so the manager does not keep an activity alive; loadAd fails with "No valid
     * activity" when it is cleared, finishing or destroyed, so setActivity or showAd must run
     * before load.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Slots are created on first load and reused; showAd, isFailed and isLoaded find nothing for a
     * position that was never loaded.
     */
    private val adCache: MutableMap<AdPosition, AdSlot> = mutableMapOf()

    fun setActivity(activity: Activity) {
        this.activityRef = WeakReference(activity)
    }

    fun load(
        position: AdPosition
    ) {
        val cache = adCache.getOrPut(position) { AdSlot(position) }
        cache.load()
    }

    fun showAd(activity: Activity, position: AdPosition) {
        setActivity(activity)
        // Does nothing when the position has no slot; the slot itself does not check for LOADED
        // before showing.
        adCache[position]?.showAd(activity)
    }


    fun isWithinInterval() =
        System.currentTimeMillis() - lastCloseTimeMillis < intervalMillis

    /**
     * A position with no slot counts as neither failed nor loaded.
     */
    fun isFailed(position: AdPosition) = adCache[position]?.isFailed() ?: false
    fun isLoaded(position: AdPosition) = adCache[position]?.isLoaded() ?: false

    inner class AdSlot(
        val adType: AdPosition
    ) {
        /**
         * Counts failed attempts for the current request; it is reset by requestLoad and by a
         * successful load.
         */
        private var retryCount = 0
        private val retryDelayMillis = 5000L
        private var timeoutJob: Job? = null
        /**
         * One shared handler lets releaseResources drop every pending retry at once.
         */
        private val retryHandler = Handler(Looper.getMainLooper())
        private var state = AdState.IDLE
        private var interstitialAd: ApexAdxInterstitial? = null

        /**
         * These belong to the latest accepted request and are cleared by releaseResources once
         * that request ends.
         */
        private var onSuccess: (() -> Unit)? = null
        private var onFailure: ((String) -> Unit)? = null
        private var onDismiss: (() -> Unit)? = null

        private fun releaseResources() {
            onSuccess = null
            onFailure = null
            onDismiss = null
            timeoutJob?.cancel()
            timeoutJob = null
            // A retry still waiting would load into a slot that has already reported its result.
            retryHandler.removeCallbacksAndMessages(null)
        }

        fun isFailed(): Boolean {
            return state == AdState.FAILED
        }

        fun isLoaded(): Boolean {
            return state == AdState.LOADED
        }

        private fun getMaxRetryCount(): Int {
            return AdConfigSync.getConfig().maxAdLoadRetryCount
        }

        fun load() {
            requestLoad(
                onSuccess = null,
                onFailure = null,
                onDismiss = null,
                timeoutMillis = 0L
            )
        }

        fun requestLoad(
            onSuccess: (() -> Unit)? = null,
            onFailure: ((String) -> Unit)? = null,
            onDismiss: (() -> Unit)? = null,
            timeoutMillis: Long = 0L
        ) {
            // The deferred request is replayed through requestLoad, so it passes every check below
            // again once AdManager is ready.
            if (!AdManager.isReady()) {
                // 广告未初始化，暂存本次请求，就绪后重新发起
                val pending = PendingLoadContext(onSuccess, onFailure, onDismiss, timeoutMillis)
                AdManager.runWhenReady(adType.name) {
                    requestLoad(pending.onSuccess, pending.onFailure, pending.onDismiss, pending.timeout)
                }
                return
            }

            // A request made while loading is dropped, and so are its callbacks; the first
            // request's callbacks stay in place.
            if (state == AdState.LOADING) {
                return
            }

            // Takes the new caller's callbacks so their onDismiss fires on close, and reports
            // success at once without a new load.
            if (isLoaded()) {
                this.onSuccess = onSuccess
                this.onFailure = onFailure
                this.onDismiss = onDismiss
                onSuccess?.invoke()
                return
            }

            // Only INTERSTITIAL_MAIN has a unit id; any other position fails at once and, unlike
            // an empty id, never calls onDismiss.
            val adId = when (adType) {
                AdPosition.INTERSTITIAL_MAIN -> AdConfigSync.getConfig().fullMainId
                else -> {
                    state = AdState.FAILED
                    onFailure?.invoke("Unsupported")
                    return
                }
            }

            if (adId.isEmpty()) {
                onFailure?.invoke("Invalid Id")
                onDismiss?.invoke()
                state = AdState.FAILED
                return
            }

            this.onSuccess = onSuccess
            this.onFailure = onFailure
            this.onDismiss = onDismiss

            // 启动超时 Job（只要 timeout > 0 就启动）
            if (timeoutMillis > 0L) {
                timeoutJob?.cancel()
                // Runs on Main; if the slot is still LOADING when the delay ends, it fails and
                // releaseResources also removes any pending retry. load() passes 0, so no timeout
                // is started.
                timeoutJob = CoroutineScope(Dispatchers.Main).launch {
                    delay(timeoutMillis)
                    // 只要还在 LOADING 状态就超时
                    if (state == AdState.LOADING) {
                        state = AdState.FAILED
                        this@AdSlot.onFailure?.invoke("Ad loading timeout")
                        releaseResources()
                    }
                }
            }

            // 状态切换为 LOADING
            state = AdState.LOADING
            // Gives each fresh request the full retry budget.
            retryCount = 0
            loadAd(adId)
        }

        private fun loadAd(adUnitId: String) {
            // With a configured limit of 0 or less this fails before any SDK call.
            if (retryCount >= getMaxRetryCount()) {
                state = AdState.FAILED
                onFailure?.invoke("Ad load failed: timeout")
                releaseResources()
                return
            }

            val activity = activityRef?.get()
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                state = AdState.FAILED
                onFailure?.invoke("No valid activity")
                releaseResources()
                return
            }

            // A new SDK object is built for every attempt and replaces the previous reference.
            val request = ApexAdxInterstitialRequest(adUnitId, "", null)
            interstitialAd = ApexAdxInterstitial(
                activity,
                request,
                object : ApexAdxInterstitialListener {
                    override fun onInterstitialAdClicked() {
                        AdManager.onInterstitialClicked(adType)
                        AdTracker.onClicked(adType)
                    }

                    override fun onInterstitialAdLoadError(
                        error: ApexAdxError?,
                        message: String?
                    ) {
                        // Posting moves state changes onto the main thread, where retries and the
                        // timeout also run.
                        Handler(Looper.getMainLooper()).post {
                            onLoadFailed(adUnitId, error)
                        }
                    }

                    override fun onInterstitialAdClosed() {
                        Handler(Looper.getMainLooper()).post {
                            onClosed(activity)
                        }
                    }

                    override fun onInterstitialAdLoadSuccess(message: String?) {
                        Handler(Looper.getMainLooper()).post {
                            onLoadSucceeded()
                        }
                    }

                    override fun onInterstitialAdPlayEnd() {
                        // Play end stamps the cooldown too, so the window starts even before the
                        // close callback arrives.
                        lastCloseTimeMillis = System.currentTimeMillis()
                    }

                    override fun onInterstitialAdPlayError(
                        error: ApexAdxError?,
                        message: String?
                    ) {
                        Handler(Looper.getMainLooper()).post {
                            onPlayFailed(activity)
                        }
                    }

                    override fun onInterstitialAdPlayStart() {
                        AdTracker.onPlayStart(adType)
                    }
                }
            ).also {
                it.loadInterstitialAd()
            }
        }

        private fun onClosed(activity: Activity) {
            // Closing stamps lastCloseTimeMillis, which isWithinInterval compares against a 10
            // second window; for example a close at t=100000 makes isWithinInterval true until
            // t=110000.
            lastCloseTimeMillis = System.currentTimeMillis()
            interstitialAd = null
            state = AdState.IDLE
            // AdManager is notified only while the showing activity is still usable.
            activity.let {
                if (!it.isFinishing && !it.isDestroyed) {
                    AdManager.onInterstitialFinished(it)
                }
            }
            // onDismiss must run before load(), because load replaces the stored callbacks with
            // null.
            onDismiss?.invoke()
            // The main position reloads itself after every close, so an ad is ready for the next
            // show.
            if (adType == AdPosition.INTERSTITIAL_MAIN) {
                load()
            }
            releaseResources()
        }

        private fun onLoadFailed(adUnitId: String, error: ApexAdxError?) {
            // With a limit of 3: first failure gives 1 and a retry after 5 s, the second gives 2
            // and another retry, the third gives 3, which is not below 3, so the request fails
            // after three attempts.
            retryCount++
            if (retryCount < getMaxRetryCount()) {
                retryHandler.postDelayed({ loadAd(adUnitId) }, retryDelayMillis)
            } else {
                timeoutJob?.cancel()
                state = AdState.FAILED
                // Joins the error code and message with a comma; a null error gives "null,null".
                onFailure?.invoke("${error?.code},${error?.msg}")
                releaseResources()
            }
        }

        /**
         * The callbacks are kept so onDismiss is still set when the ad later closes.
         */
        private fun onLoadSucceeded() {
            timeoutJob?.cancel()
            state = AdState.LOADED
            retryCount = 0
            onSuccess?.invoke()
        }

        /**
         * Unlike a close, a play failure leaves the slot FAILED with no automatic reload, but
         * onDismiss still fires so the caller can go on.
         */
        private fun onPlayFailed(activity: Activity) {
            interstitialAd = null
            state = AdState.FAILED
            activity.let {
                if (!it.isFinishing && !it.isDestroyed) {
                    AdManager.onInterstitialFinished(it)
                }
            }
            onDismiss?.invoke()
            releaseResources()
        }

        fun showAd(activity: Activity) {
            // After a close or play failure the reference is null, so this does nothing until
            // another load.
            interstitialAd?.show(activity, null)
        }

    }

    /**
     * Holds a deferred request's arguments until AdManager reports it is ready.
     */
    data class PendingLoadContext(
        val onSuccess: (() -> Unit)?,
        val onFailure: ((String) -> Unit)?,
        val onDismiss: (() -> Unit)?,
        val timeout: Long
    )

    companion object {
        @Volatile
        private var instance: InterstitialAdManager? = null
        fun getInstance(): InterstitialAdManager {
            // Double-checked locking with the volatile field makes sure only one instance is
            // created across threads.
            return instance ?: synchronized(this) {
                instance ?: InterstitialAdManager().also { instance = it }
            }
        }
    }
}
