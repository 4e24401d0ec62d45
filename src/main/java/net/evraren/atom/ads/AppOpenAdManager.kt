/*
 * Manages one app-open splash ad. loadAdIfNeeded checks config and activity state, then loadAd
 * builds the SDK splash object and starts a load without showing it. Listener callbacks are posted
 * to the main thread, where they move loadState through LOADING, LOADED, FAILED and IDLE, retry
 * failed loads, and start the next load after a close or display failure. showAd puts a ready ad
 * into a full-size overlay on the activity's content view, and removeAdView detaches that overlay
 * again.
 */
package net.evraren.atom.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.apex.adx.ApexAdxSplash
import com.apex.adx.domain.ApexAdxError
import com.apex.adx.listener.ApexAdxSplashListener
import com.apex.adx.req.ApexAdxSplashRequest
import com.dushikeji.zhongnongsj.yann.R
import com.misadex.AdConfigSync
import com.misadex.AdTracker
import net.evraren.atom.ads.AdManager.AdPosition
import net.evraren.atom.ads.AdManager.AdState
import java.lang.ref.WeakReference
import java.util.Date

class AppOpenAdManager {
    private var splashAd: ApexAdxSplash? = null
    private var loadState = AdState.IDLE
    private var loadTime = 0L
    private var isShowing = false
    private var adContainer: WeakReference<FrameLayout>? = null
    private var lastDismissTime: Long = 0L
    private var showTime: Long = 0L

    private val retryDelayMs: Long = 5000L

    /**
     * Ten seconds, in milliseconds.
     */
    private val intervalMillis = 10L * 1000

    companion object {
        @Volatile
        private var INSTANCE: AppOpenAdManager? = null
        
        fun getInstance(): AppOpenAdManager {
            // The second null check inside the lock stops two threads that both saw null from
            // creating two instances.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppOpenAdManager().also { INSTANCE = it }
            }
        }
    }

    private var retryCount = 0
    /**
     * The value is read from config on every access, so a config change applies at the next
     * comparison.
     */
    private val maxRetryCount: Int
        get() = AdConfigSync.getConfig().maxAdLoadRetryCount

    val isLoadFailed: Boolean get() = loadState == AdState.FAILED
    val isSplashReady: Boolean get() = splashAd?.isReady == true

    fun loadAdIfNeeded(activity: Activity) {
        if (!AdManager.isSplashEnabled()) return

        // A load in progress or a ready ad makes the call a no-op, so repeated triggers from
        // showAd and from closes never start parallel loads.
        if (loadState == AdState.LOADING || isSplashReady) {
            return
        }

        val adId = AdConfigSync.getConfig().appOpenAdId

        if (adId.isEmpty()) {
            loadState = AdState.FAILED
            return
        }
        
        if (activity.isFinishing || activity.isDestroyed) {
            loadState = AdState.FAILED
            return
        }
        
        loadState = AdState.LOADING
        // This gives a fresh load the full retry budget. Retries call loadAd directly, so they
        // keep the running count.
        retryCount = 0

        loadAd(adId, activity)
    }

    /**
     * 仅加载广告（不显示），失败时按配置次数重试
     */
    fun loadAd(adId: String, activity: Activity) {
        // For example, with maxRetryCount 3, the count goes from 0 to 1 to 2 to 3 across failures,
        // and the third failure sets FAILED, so three attempts are made in total. With 0 or less,
        // no attempt is made.
        if (retryCount >= maxRetryCount) {
            loadState = AdState.FAILED
            return
        }

        if (activity.isFinishing || activity.isDestroyed) {
            loadState = AdState.FAILED
            return
        }

        // The previous SDK object is destroyed before it is replaced, so a retry does not leave it
        // alive.
        splashAd?.destroy()
        splashAd = null

        val adxReq = ApexAdxSplashRequest(adId, "", null).apply {
            setAppTitle(activity.getString(R.string.app_name))
            setDisableAutoHideAd(false)
        }

        splashAd = ApexAdxSplash(activity, adxReq, object : ApexAdxSplashListener {
            override fun onSplashAdSuccessLoad(adSource: String) {
                // State writes are posted to the main looper, so they run on the same thread as
                // showAd and its checks.
                Handler(Looper.getMainLooper()).post {
                    loadState = AdState.LOADED
                    loadTime = Date().time
                    retryCount = 0
                }
            }
            
            override fun onSplashAdSuccessPresent() {
                AdTracker.onShow(AdPosition.APP_OPEN_AD)
            }

            override fun onSplashAdFailToLoad(error: ApexAdxError, adSource: String) {
                Handler(Looper.getMainLooper()).post {
                    // A failure during display tears the overlay down. It then calls
                    // loadAdIfNeeded, which passes its gate because splashAd is now null and the
                    // state is not LOADING.
                    if (isShowing) {
                        removeAdView()
                        splashAd?.destroy()
                        splashAd = null
                        isShowing = false
                        loadState = AdState.FAILED

                        if (!activity.isFinishing && !activity.isDestroyed) {
                            AdManager.hideLoading(activity)
                        }
                        loadAdIfNeeded(activity)
                    } else {
                        retryCount++
                        if (retryCount < maxRetryCount) {
                            // The delayed retry reuses the same activity, and loadAd rechecks that
                            // activity before loading.
                            Handler(Looper.getMainLooper()).postDelayed({
                                loadAd(adId, activity)
                            }, retryDelayMs)
                        } else {
                            loadState = AdState.FAILED
                        }
                    }
                }
            }

            override fun onSplashAdClicked() {
                AdManager.onAdClicked(AdPosition.APP_OPEN_AD)
                AdTracker.onClick(AdPosition.APP_OPEN_AD)
            }
            
            // Closing records lastDismissTime, which isWithinInterval compares against to suppress
            // another app-open ad for intervalMillis.
            override fun onSplashClosed() {
                Handler(Looper.getMainLooper()).post {
                    lastDismissTime = System.currentTimeMillis()
                    removeAdView()
                    splashAd?.destroy()
                    splashAd = null
                    isShowing = false
                    // IDLE with splashAd set to null lets the loadAdIfNeeded call below start a
                    // fresh load.
                    loadState = AdState.IDLE

                    if (!activity.isFinishing && !activity.isDestroyed) {
                        AdManager.hideLoading(activity)
                    }
                    loadAdIfNeeded(activity)
                }
            }
        })
        // 开始加载（不显示）
        splashAd?.loadAdOnly()
    }
    
    /**
     * 清理广告视图层
     */
    private fun removeAdView() {
        try {
            // If the weak reference has been cleared, nothing is removed and adContainer keeps its
            // stale reference. Exceptions during removal are swallowed.
            adContainer?.get()?.let { container ->
                container.removeAllViews()
                (container.parent as? ViewGroup)?.removeView(container)
                adContainer = null
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 距上次关闭不足10s、插屏广告可用、处于激励广告间隔内或正在显示时跳过；
     * 广告未就绪则触发加载，否则在内容区上层显示
     */
    fun showAd(activity: Activity) {
        // This runs before any guard, so the interstitial manager gets the current activity even
        // when this ad is skipped.
        InterstitialAdManager.getInstance().setActivity(activity)
        // 距上次关闭不足10s则跳过
        if (isWithinInterval) return

        // 检查插屏广告缓存
        if (InterstitialAdManager.getInstance().isWithinInterval()) return

        // 检查激励广告间隔
        if (RewardAdManager.getInstance().isWithinInterval()) return

        if (isShowing) return

        // A successful load only updates state and never displays the ad, so a later showAd call
        // is needed to show it.
        if (!isSplashReady) {
            loadAdIfNeeded(activity)
            return
        }

        // Setting the flag before showing makes any re-entrant call return early until a close or
        // display failure clears it.
        isShowing = true

        val overlayContainer = FrameLayout(activity)

        // The overlay fills the content view and sits above existing content because it is added
        // last.
        activity.window.decorView.findViewById<ViewGroup>(android.R.id.content).addView(
            overlayContainer,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        adContainer = WeakReference(overlayContainer)
        splashAd?.showAd(overlayContainer)
        showTime = System.currentTimeMillis()
    }

    /**
     * 距上次关闭广告不足10s时为true
     */
    val isWithinInterval: Boolean
        get() {
            // lastDismissTime starts at 0, so the first check gives a large diff and returns
            // false. After a dismiss at time t, a check at t+4000 gives 4000 < 10000, which
            // returns true.
            val diff = System.currentTimeMillis() - lastDismissTime
            if (diff < intervalMillis) return true
            return false
        }
}
