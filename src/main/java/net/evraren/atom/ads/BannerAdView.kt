/*
 * Hosts an ApexAdxBanner inside this FrameLayout and drives its loading through loadState, which
 * moves between IDLE, LOADING, LOADED and FAILED. setAdUnit has to run before loadAd, since
 * position is lateinit and is read by the deferral log and by the listener callbacks. loadAd waits
 * for AdManager to report the SDK ready, then enters LOADING and calls loadBanner, which keeps one
 * banner and listener across attempts. Load callbacks switch to the main thread, where an error
 * schedules a delayed retry within maxRetries and a success shows the banner in this view.
 * destroyBanner returns to IDLE, which also makes any pending retry do nothing.
 */
package net.evraren.atom.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.misadex.AdConfigSync
import com.misadex.AdTracker
import com.misadex.DebugLog
import com.apex.adx.ApexAdxBanner
import com.apex.adx.domain.ApexAdxError
import com.apex.adx.listener.ApexAdxBannerListener
import com.apex.adx.req.ApexAdxBannerRequest

class BannerAdView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    companion object

    /**
     * Read again on every access, so each retry check uses the current config. With a value of 3,
     * the view makes three attempts: errors move retryCount to 1, then 2, and the third error
     * reaches 3 and sets FAILED.
     */
    private val maxRetries: Int get() = AdConfigSync.config.maxAdLoadRetryCount

    private var banner: ApexAdxBanner? = null
    private var adUnitId: String = ""
    /**
     * Reading this before setAdUnit has run throws UninitializedPropertyAccessException.
     */
    private lateinit var position: AdManager.AdPosition
    private var loadState = AdManager.AdState.IDLE
    private var retryCount = 0
    private val retryIntervalMs = 2000L

    // Walks the ContextWrapper chain to find the hosting Activity
    private val activity: Activity?
        get() {
            var ctx = context
            while (ctx is ContextWrapper) {
                if (ctx is Activity) return ctx
                ctx = ctx.baseContext
            }
            // Reached when the chain ends at a context that is not a wrapper, such as the
            // application context.
            return null
        }

    fun setAdUnit(adUnitId: String, position: AdManager.AdPosition) {
        this.adUnitId = adUnitId
        this.position = position
    }

    fun loadAd() {
        if (!AdManager.isSdkReady()) {
            DebugLog.d("BannerAd [${position.name}]: SDK not ready, deferring")
            AdManager.runWhenReady(position.name) {
                DebugLog.d("BannerAd [${position.name}]: SDK ready, loading")
                // Reloads only from IDLE, so a load that has already started, finished or failed
                // in the meantime is not started a second time.
                if (loadState == AdManager.AdState.IDLE)
                    loadAd()
            }
            return
        }

        // IDLE and FAILED continue past this check, and retryIfFailed depends on that.
        if (loadState == AdManager.AdState.LOADING || loadState == AdManager.AdState.LOADED) {
            DebugLog.d("BannerAd: Skipping, already loading or loaded")
            return
        }

        // The view fails without contacting the SDK. A later retryIfFailed ends here again until
        // setAdUnit supplies an id.
        if (adUnitId.isEmpty()) {
            DebugLog.d("BannerAd: No ad unit configured")
            loadState = AdManager.AdState.FAILED
            return
        }

        loadState = AdManager.AdState.LOADING
        // Each call to loadAd gets a full retry budget.
        retryCount = 0
        loadBanner()
    }

    private fun loadBanner() {
        // If maxRetries is 0 or less, no request is ever made.
        if (retryCount >= maxRetries) {
            loadState = AdManager.AdState.FAILED
            DebugLog.e("BannerAd: Max retries ($maxRetries) reached")
            return
        }

        try {
            val act = activity ?: run {
                loadState = AdManager.AdState.FAILED
                DebugLog.e("BannerAd: No Activity context")
                // Returns from loadBanner, not only from the run block.
                return
            }

            // The banner is built once and reused by retries. destroyBanner sets it to null, so
            // the next load builds a new one.
            if (banner == null) {
                banner = ApexAdxBanner(act, object : ApexAdxBannerListener {
                    override fun onAdLoadError(error: ApexAdxError?, message: String?) {
                        // Posting keeps retryCount and loadState updates on the main thread, where
                        // the retry check also runs.
                        Handler(Looper.getMainLooper()).post {
                            DebugLog.e("BannerAd [$position]: Load error ($retryCount/$maxRetries)")
                            retryCount++
                            if (retryCount < maxRetries) {
                                DebugLog.e("BannerAd [$position]: Retrying ($retryCount) after ${retryIntervalMs}ms")
                                // A destroyBanner in the meantime leaves IDLE, which drops the retry.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    if (loadState == AdManager.AdState.LOADING) loadBanner()
                                }, retryIntervalMs)
                            } else {
                                loadState = AdManager.AdState.FAILED
                            }
                        }
                    }

                    override fun onAdLoadSuccess(info: String?) {
                        Handler(Looper.getMainLooper()).post {
                            loadState = AdManager.AdState.LOADED
                            DebugLog.d("BannerAd [$position]: Loaded successfully ($retryCount/$maxRetries)")
                            retryCount = 0
                            // The safe call skips showing if destroyBanner has already set the
                            // banner to null.
                            banner?.showBannerAd(this@BannerAdView)
                        }
                    }

                    override fun onAdClicked() {
                        AdTracker.trackClick(position)
                        // A click also reports through AdManager.reportAdEvent.
                        notifyAdCleared()
                    }

                    override fun onAdShown() {
                        DebugLog.d("BannerAd [$position]: Shown")
                        AdTracker.trackImpression(position)
                    }

                    override fun onAdClosed() {
                        DebugLog.d("BannerAd [$position]: Closed")
                    }

                    override fun onAdAutoRefreshed() {
                        DebugLog.d("BannerAd [$position]: Auto refreshed")
                    }

                    override fun onAdAutoRefreshFail(error: ApexAdxError?, message: String?) {
                        DebugLog.e("BannerAd [$position]: Auto refresh failed")
                    }
                })
            }

            val request = ApexAdxBannerRequest(adUnitId, "", null)
            banner?.loadBannerAd(request)

        } catch (e: Exception) {
            // An exception goes straight to FAILED with no retry. Only retryIfFailed starts
            // loading again.
            loadState = AdManager.AdState.FAILED
            DebugLog.e("BannerAd: Load exception: ${e.stackTraceToString()}")
        }
    }

    fun onResume() {}

    fun retryIfFailed() {
        if (loadState == AdManager.AdState.FAILED) {
            DebugLog.d("BannerAd: Retrying after failure")
            loadAd()
        }
    }

    /**
     * Setting IDLE lets a later loadAd call go ahead and build a new banner.
     */
    fun destroyBanner() {
        banner?.destroyAd()
        banner = null
        loadState = AdManager.AdState.IDLE
    }

    fun notifyAdCleared() {
        AdManager.reportAdEvent(position)
        DebugLog.d("BannerAd: Ad cleared notified")
    }
}
