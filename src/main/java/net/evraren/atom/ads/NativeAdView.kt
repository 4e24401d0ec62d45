/*
 * Loads a native express ad through ApexAdxNativeAd into this FrameLayout, using the same IDLE,
 * LOADING, LOADED and FAILED states and the same retry budget as the banner view. setAdUnit must
 * run before loadAd. loadAd waits for AdManager to report the SDK ready, then loadNative builds a
 * new loader on each attempt and sizes the request to the screen width. A load that returns data
 * stores the list, and renderAd attaches listeners to the first item and places its view in this
 * layout. destroyNative releases the list items and the loader and returns the view to IDLE.
 */
package net.evraren.atom.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.misadex.AdConfigSync
import com.misadex.AdTracker
import com.misadex.DebugLog
import com.apex.adx.ApexAdxNativeAd
import com.apex.adx.domain.ApexAdxError
import com.apex.adx.domain.ApexAdxNativeData
import com.apex.adx.listener.ApexAdxNativeAdLoadListener
import com.apex.adx.req.ApexAdxNativeRequest

class NativeAdView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    companion object

    /**
     * Read on every access. A value of 3 allows three attempts before the view becomes FAILED.
     */
    private val maxRetries: Int get() = AdConfigSync.config.maxAdLoadRetryCount

    private var nativeAd: ApexAdxNativeAd? = null
    /**
     * Filled from getNativeListData on success. Only the first item is rendered, but destroyNative
     * destroys every item.
     */
    private var nativeAds: List<ApexAdxNativeData>? = null
    private var adUnitId: String = ""
    private lateinit var position: AdManager.AdPosition
    private var loadState = AdManager.AdState.IDLE
    private var retryCount = 0
    private val retryIntervalMs = 2000L

    fun setAdUnit(adUnitId: String, position: AdManager.AdPosition) {
        this.adUnitId = adUnitId
        this.position = position
    }

    fun loadAd() {
        if (!AdManager.isSdkReady()) {
            DebugLog.d("NativeAd [${position.name}]: SDK not ready, deferring")
            // The NATIVE_ prefix keeps this key different from the key the banner view uses for
            // the same position.
            AdManager.runWhenReady("NATIVE_${position.name}") {
                DebugLog.d("NativeAd [${position.name}]: SDK ready, loading")
                // Reloads only if nothing else has moved the state away from IDLE in the meantime.
                if (loadState == AdManager.AdState.IDLE)
                    loadAd()
            }
            return
        }

        // IDLE and FAILED continue past this check, and retryIfFailed depends on that.
        if (loadState == AdManager.AdState.LOADING || loadState == AdManager.AdState.LOADED) {
            DebugLog.d("NativeAd: Skipping, already loading or loaded")
            return
        }

        // Fails without a request. retryIfFailed ends here again until setAdUnit supplies an id.
        if (adUnitId.isEmpty()) {
            DebugLog.d("NativeAd: No ad unit configured")
            loadState = AdManager.AdState.FAILED
            return
        }

        loadState = AdManager.AdState.LOADING
        retryCount = 0
        loadNative()
    }

    private fun loadNative() {
        // If maxRetries is 0 or less, no loader is created.
        if (retryCount >= maxRetries) {
            loadState = AdManager.AdState.FAILED
            DebugLog.e("NativeAd: Max retries ($maxRetries) reached")
            return
        }

        try {
            // Requested ad width is the screen width in dp
            val extras = hashMapOf<String, Any>(
                "ad_width" to (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt(),
                "ad_height" to 250
            )
            // On a screen 1080 pixels wide at density 2.625, ad_width is 1080 / 2.625 = 411.43,
            // which truncates to 411. ad_height stays at 250.
            val request = ApexAdxNativeRequest(adUnitId, "", 1, extras)
            // Each attempt, retries included, builds a new ApexAdxNativeAd; the previous one is
            // destroyed first.
            nativeAd?.destroy()
            nativeAd = ApexAdxNativeAd(context, request)

            // The non-null assertion holds because nativeAd was assigned on the line above.
            nativeAd!!.loadNativeAd(object : ApexAdxNativeAdLoadListener {
                override fun onFeedAdLoad(info: String?) {
                    Handler(Looper.getMainLooper()).post {
                        // Reads from whichever loader is current when this block runs. If
                        // destroyNative has run first, the loader is null and the else branch
                        // runs.
                        val list = nativeAd?.getNativeListData()
                        if (list != null && list.isNotEmpty()) {
                            nativeAds = list
                            loadState = AdManager.AdState.LOADED
                            retryCount = 0
                            DebugLog.d("NativeAd [$position]: Loaded successfully, ${list.size} ad(s)")
                            renderAd()
                        } else {
                            DebugLog.d("NativeAd [$position]: Load returned no data")
                            // An empty result goes to FAILED with no timed retry.
                            loadState = AdManager.AdState.FAILED
                        }
                    }
                }

                override fun onError(error: ApexAdxError?, message: String?) {
                    Handler(Looper.getMainLooper()).post {
                        DebugLog.e("NativeAd [$position]: Load error ($retryCount/$maxRetries)")
                        // Incremented before the comparison, so the log line above shows the count
                        // from before this failure.
                        retryCount++
                        if (retryCount < maxRetries) {
                            DebugLog.e("NativeAd [$position]: Retrying ($retryCount) after ${retryIntervalMs}ms")
                            // A destroyNative in the meantime leaves IDLE, which drops the retry.
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (loadState == AdManager.AdState.LOADING) loadNative()
                            }, retryIntervalMs)
                        } else {
                            loadState = AdManager.AdState.FAILED
                        }
                    }
                }
            })

        } catch (e: Exception) {
            // An exception goes straight to FAILED. Only retryIfFailed starts loading again.
            loadState = AdManager.AdState.FAILED
            DebugLog.e("NativeAd: Load exception: ${e.stackTraceToString()}")
        }
    }

    fun onResume() {}

    fun onPause() {}

    /**
     * Delegates to onPause, which does nothing.
     */
    fun pause() = onPause()

    /**
     * loadAd resets retryCount, so this starts a full new set of attempts.
     */
    fun retryIfFailed() {
        if (loadState == AdManager.AdState.FAILED) {
            DebugLog.d("NativeAd: Retrying after failure")
            loadAd()
        }
    }

    fun destroyNative() {
        // The list items are destroyed before the loader that produced them.
        nativeAds?.forEach { it.destroy() }
        nativeAds = null
        nativeAd?.destroy()
        nativeAd = null
        loadState = AdManager.AdState.IDLE
    }

    /**
     * Called from the posted success block, so it runs on the main thread.
     */
    private fun renderAd() {
        val list = nativeAds
        if (list.isNullOrEmpty()) return

        // Only the first ad in the list is shown.
        val adData = list[0]
        adData.setInteractionListener(object : ApexAdxNativeData.NativeAdInteractionListener {
            override fun onADExposed() {
                DebugLog.d("NativeAd [$position]: Exposed")
                AdTracker.trackImpression(position)
            }

            override fun onADClicked() {
                // A click reports through AdManager.reportAdEvent before the click is tracked.
                reportImpression()
                AdTracker.trackClick(position)
            }

            override fun onADError(error: ApexAdxError?) {
                DebugLog.e("NativeAd [$position]: Render error")
            }

            override fun onADRenderSuccess(adView: View?, width: Float, height: Float) {
                DebugLog.d("NativeAd [$position]: Rendered")
                if (adView != null) {
                    Handler(Looper.getMainLooper()).post {
                        // Clearing the layout first keeps at most one ad view in it, even if the
                        // view was already added after render.
                        removeAllViews()
                        addView(adView)
                    }
                }
            }
        })

        // Unlike the banner view, this does not walk the ContextWrapper chain, so a wrapped
        // Activity context gets no dislike callback.
        val activity = context as? Activity
        if (activity != null) {
            adData.setDislikeInteractionCallback(activity, object : ApexAdxNativeData.DislikeInteractionCallback {
                override fun onShow() {
                    DebugLog.d("NativeAd [$position]: Dislike shown")
                }

                override fun onSelected(index: Int, reason: String?, enforce: Boolean) {
                    DebugLog.d("NativeAd [$position]: Dislike selected")
                    Handler(Looper.getMainLooper()).post {
                        removeAllViews()
                        // Setting IDLE means the next loadAd call is not skipped.
                        loadState = AdManager.AdState.IDLE
                    }
                }

                override fun onCancel() {
                    DebugLog.d("NativeAd [$position]: Dislike cancelled")
                }
            })
        }

        adData.render()
        // If the express view is already available after render, it is added right away.
        // onADRenderSuccess may later replace it.
        val expressView = adData.expressAdView
        if (expressView != null) {
            removeAllViews()
            addView(expressView)
        }
    }

    /**
     * Its only caller in this view is onADClicked.
     */
    private fun reportImpression() {
        AdManager.reportAdEvent(position)
        DebugLog.d("NativeAd: Ad event reported")
    }
}
