// Stand-in for the ad SDK (com.apex.adx), which can't be had here. Plain: a load reports success on
// the main looper (or failure while a test sets StandIn.failLoads); a show plays start, end,
// (reward,) close; banner, native and splash ads are a plain labelled placeholder view.
package com.apex.adx

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.apex.adx.domain.ApexAdxError
import com.apex.adx.domain.ApexAdxNativeData
import com.apex.adx.listener.ApexAdxBannerListener
import com.apex.adx.listener.ApexAdxInterstitialListener
import com.apex.adx.listener.ApexAdxNativeAdLoadListener
import com.apex.adx.listener.ApexAdxRewardListener
import com.apex.adx.listener.ApexAdxSplashListener
import com.apex.adx.req.ApexAdxBannerRequest
import com.apex.adx.req.ApexAdxInterstitialRequest
import com.apex.adx.req.ApexAdxNativeRequest
import com.apex.adx.req.ApexAdxRewardRequest
import com.apex.adx.req.ApexAdxSplashRequest

object StandIn {
    /** Set only by tests: every load then reports an error. */
    @JvmStatic
    var failLoads = false

    /** How long a shown full-screen ad plays before it ends and closes. */
    const val PLAY_MS = 3000L

    private val main = Handler(Looper.getMainLooper())

    fun post(block: () -> Unit) {
        main.post(block)
    }

    fun postDelayed(delayMs: Long, block: () -> Unit) {
        main.postDelayed(block, delayMs)
    }

    fun load(onSuccess: () -> Unit, onError: (ApexAdxError) -> Unit) = post {
        if (failLoads) onError(ApexAdxError(-1, "stand-in: no fill")) else onSuccess()
    }

    fun placeholder(context: Context, label: String): View = TextView(context).apply {
        text = label
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0x55, 0x60, 0x70))
        minimumHeight = (50 * resources.displayMetrics.density).toInt()
    }
}

class AdRewardVerify(val verified: Boolean)

class ApexAdxInterstitial(
    private val activity: Activity,
    private val request: ApexAdxInterstitialRequest,
    private val listener: ApexAdxInterstitialListener,
) {
    fun loadInterstitialAd() = StandIn.load(
        { listener.onInterstitialAdLoadSuccess(request.adUnitId) },
        { listener.onInterstitialAdLoadError(it, it.msg) })

    fun show(activity: Activity, extra: Map<String, Any>?) {
        StandIn.post { listener.onInterstitialAdPlayStart() }
        StandIn.postDelayed(StandIn.PLAY_MS) {
            listener.onInterstitialAdPlayEnd()
            listener.onInterstitialAdClosed()
        }
    }
}

class ApexAdxReward(
    private val activity: Activity,
    private val request: ApexAdxRewardRequest,
    private val listener: ApexAdxRewardListener,
) {
    fun loadRewardAd() = StandIn.load(
        { listener.onVideoAdLoadSuccess(request.adUnitId) },
        { listener.onVideoAdLoadError(it, it.msg) })

    fun show(extra: Map<String, Any>?) {
        StandIn.post { listener.onVideoAdPlayStart() }
        StandIn.postDelayed(StandIn.PLAY_MS) {
            listener.onVideoAdPlayEnd()
            listener.onVideoRewarded(request.adUnitId, AdRewardVerify(true))
            listener.onVideoAdClosed()
        }
    }
}

class ApexAdxSplash(
    private val activity: Activity,
    private val request: ApexAdxSplashRequest,
    private val listener: ApexAdxSplashListener,
) {
    var isReady = false
        private set
    private var view: View? = null

    fun loadAdOnly() = StandIn.load(
        { isReady = true; listener.onSplashAdSuccessLoad("stand-in") },
        { listener.onSplashAdFailToLoad(it, "stand-in") })

    fun showAd(container: ViewGroup) {
        if (!isReady) return
        isReady = false
        val ad = StandIn.placeholder(activity, "${request.appTitle} · Ad").also { view = it }
        ad.setOnClickListener { listener.onSplashAdClicked() }
        container.addView(ad, ViewGroup.LayoutParams(-1, -1))
        StandIn.post { listener.onSplashAdSuccessPresent() }
        StandIn.postDelayed(StandIn.PLAY_MS) { if (view != null) listener.onSplashClosed() }
    }

    fun destroy() {
        isReady = false
        view = null
    }
}

class ApexAdxBanner(private val activity: Activity, private val listener: ApexAdxBannerListener) {
    private var request: ApexAdxBannerRequest? = null

    fun loadBannerAd(request: ApexAdxBannerRequest) {
        this.request = request
        StandIn.load({ listener.onAdLoadSuccess(request.adUnitId) }, { listener.onAdLoadError(it, it.msg) })
    }

    fun showBannerAd(container: ViewGroup) {
        val ad = StandIn.placeholder(activity, "Ad · ${request?.adUnitId}")
        ad.setOnClickListener { listener.onAdClicked() }
        container.removeAllViews()
        container.addView(ad)
        StandIn.post { listener.onAdShown() }
    }

    fun destroyAd() {
        request = null
    }
}

class ApexAdxNativeAd(private val context: Context, private val request: ApexAdxNativeRequest) {
    private var data: List<ApexAdxNativeData>? = null

    fun loadNativeAd(listener: ApexAdxNativeAdLoadListener) = StandIn.load(
        {
            data = List(request.count) { ApexAdxNativeData(context, request.adUnitId) }
            listener.onFeedAdLoad(request.adUnitId)
        },
        { listener.onError(it, it.msg) })

    fun getNativeListData(): List<ApexAdxNativeData>? = data

    fun destroy() {
        data = null
    }
}
