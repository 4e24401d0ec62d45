/*
 * Drives the interstitial, app-open, reward, native and banner ad managers against StandIn under
 * Robolectric, with the paused main looper serving as the clock. configure() stores an encoded
 * AdConfig and has AdConfigSync load it. The tests treat a config without adAppId as an SDK that
 * is not ready, and a later config with one as the SDK becoming ready. idle() then advances the
 * looper by whole seconds, so loads, StandIn.PLAY_MS of playback, retries and timeouts fire in
 * order. StandIn.failLoads forces load failures and is cleared after each test.
 */
package net.evraren.atom.ads

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.apex.adx.StandIn
import com.misadex.AdConfigSync
import java.time.Duration
import net.evraren.atom.ads.AdManager.AdPosition
import net.evraren.atom.database.AdConfig
import net.evraren.atom.database.DataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    /**
     * setup() takes the activity to the resumed state the first time it is used.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private fun configure(config: AdConfig) {
        DataStore.configurationStore.putString("c", config.encode())
        AdConfigSync.loadSaved()
    }

    /**
     * idleFor runs every task due within the span; with 0 it runs only tasks already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @After
    fun loadsSucceedAgain() {
        // failLoads is a static flag, so it is reset even when a test fails midway.
        StandIn.failLoads = false
    }

    @Test
    fun interstitialWaitsForTheSdkThenLoadsShowsAndReloadsAfterClose() {
        configure(AdConfig(fullMainId = "full"))
        val manager = InterstitialAdManager()
        manager.setActivity(activity)
        manager.load(AdPosition.INTERSTITIAL_MAIN)
        idle()
        // Without adAppId the load request waits instead of failing.
        assertFalse(manager.isLoaded(AdPosition.INTERSTITIAL_MAIN))

        // Supplying adAppId lets the waiting load go ahead with no second load call.
        configure(AdConfig(fullMainId = "full", adAppId = "app"))
        idle()
        assertTrue(manager.isLoaded(AdPosition.INTERSTITIAL_MAIN))
        assertFalse(manager.isWithinInterval())

        manager.showAd(activity, AdPosition.INTERSTITIAL_MAIN)
        // After PLAY_MS the ad has closed, and the minimum interval between shows has begun.
        idle(StandIn.PLAY_MS / 1000)
        assertTrue(manager.isWithinInterval())
        // The close starts a reload, which finishes on the next idle.
        idle()
        assertTrue(manager.isLoaded(AdPosition.INTERSTITIAL_MAIN))
    }

    @Test
    fun interstitialRetriesUpToTheConfiguredCountThenFails() {
        configure(AdConfig(fullMainId = "full", adAppId = "app", maxAdLoadRetryCount = 2))
        StandIn.failLoads = true
        val manager = InterstitialAdManager()
        manager.setActivity(activity)
        var error: String? = null
        // AdSlot is used directly so the test can watch retries and the failure callback of a
        // single request.
        manager.AdSlot(AdPosition.INTERSTITIAL_MAIN).apply {
            requestLoad(onFailure = { error = it })
            idle()
            // The first failure leaves a retry pending, so the slot is not failed yet.
            assertFalse(isFailed())
            idle(5)
            assertTrue(isFailed())
        }
        // With maxAdLoadRetryCount 2, the last failure is reported as its code and message joined
        // by a comma.
        assertEquals("-1,stand-in: no fill", error)

        // A timeout while a retry waits ends the request; the retry does not load after it.
        manager.AdSlot(AdPosition.INTERSTITIAL_MAIN).apply {
            requestLoad(onFailure = { error = it }, timeoutMillis = 3000L)
            idle()
            // From here loads would succeed, but the 3000 ms timeout must fire first. The retry
            // still pending must not load after it.
            StandIn.failLoads = false
            idle(3)
            assertEquals("Ad loading timeout", error)
            idle(3)
            assertTrue(isFailed())
        }

        // No idle follows this load, so the failure has to be set synchronously.
        manager.load(AdPosition.BANNER_MAIN)
        assertTrue(manager.isFailed(AdPosition.BANNER_MAIN))
    }

    @Test
    fun appOpenAdShowsOverTheContentAndRestsTenSecondsAfterClose() {
        configure(AdConfig(appOpenAdId = "open", adAppId = "app"))
        val manager = AppOpenAdManager()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        manager.showAd(activity)
        idle()
        // With nothing loaded, the first showAd only loads.
        assertTrue(manager.isSplashReady)

        manager.showAd(activity)
        // The ad is shown as a child view of android.R.id.content and removed when it closes.
        assertEquals(1, content.childCount)
        idle(StandIn.PLAY_MS / 1000)
        assertEquals(0, content.childCount)
        assertTrue(manager.isWithinInterval)
        idle()
        assertTrue(manager.isSplashReady)
        manager.showAd(activity)
        // The slot is loaded again, but a show within the ten-second rest must be refused.
        assertEquals(0, content.childCount)

        StandIn.failLoads = true
        val failing = AppOpenAdManager()
        failing.loadAdIfNeeded(activity)
        idle()
        // One failure only schedules a retry; the failed state appears within ten seconds.
        assertFalse(failing.isLoadFailed)
        idle(10)
        assertTrue(failing.isLoadFailed)
    }

    @Test
    fun rewardAdCallsBackLoadsShowsRewardsAndReloadsAfterClose() {
        val manager = RewardAdManager.getInstance()
        var failure: String? = null
        manager.load(AdPosition.REWARD_FULL_CHECK_IN, onError = { failure = it })
        // Before any config the SDK is not ready, and onError is called at once.
        assertTrue(failure!!.startsWith("SDK is not initialized"))

        configure(AdConfig(fullBoostAdId = "reward", adAppId = "app"))
        manager.setActivity(activity)
        var loaded = false
        var rewarded = false
        // The arguments are position, timeout in ms, onLoaded and onError.
        manager.load(AdPosition.REWARD_FULL_CHECK_IN, 30000L, { loaded = true }, { failure = it })
        idle()
        assertTrue(loaded)
        manager.show(activity, AdPosition.REWARD_FULL_CHECK_IN) { rewarded = true }
        idle(StandIn.PLAY_MS / 1000)
        assertTrue(rewarded)
        assertTrue(manager.isWithinInterval())

        // The close reloaded the slot: a second load call is dropped while it is loaded.
        loaded = false
        // The slot is already loaded, so onLoaded must not be called again.
        manager.load(AdPosition.REWARD_FULL_CHECK_IN, 0L, { loaded = true })
        idle()
        assertFalse(loaded)
    }

    @Test
    fun rewardAdLoadTimesOut() {
        // Five retries outlast the 3000 ms timeout, so the timeout message is reported instead of
        // a load error.
        configure(AdConfig(fullBoostAdId = "reward", adAppId = "app", maxAdLoadRetryCount = 5))
        StandIn.failLoads = true
        val manager = RewardAdManager.getInstance()
        manager.setActivity(activity)
        var failure: String? = null
        manager.load(AdPosition.REWARD_FULL_CHECK_IN, 3000L, null) { failure = it }
        idle(4)
        assertEquals(activity.getString(com.dushikeji.zhongnongsj.yann.R.string.ad_timeout), failure)
    }

    @Test
    fun nativeAndBannerViewsDeferUntilReadyRenderRetryAndDestroy() {
        configure(AdConfig())
        val native = NativeAdView(activity)
        val banner = BannerAdView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(native); addView(banner) })
        native.setAdUnit("native", AdPosition.BANNER_MAIN)
        banner.setAdUnit("banner", AdPosition.BANNER_NODE_LIST)
        native.loadAd()
        banner.loadAd()
        idle()
        // Both views defer their loads until adAppId appears.
        assertEquals(0, native.childCount + banner.childCount)

        configure(AdConfig(adAppId = "app"))
        idle()
        // Each view renders as a TextView reading "Ad · " followed by its unit id.
        assertEquals("Ad · native", (native.getChildAt(0) as TextView).text)
        assertEquals("Ad · banner", (banner.getChildAt(0) as TextView).text)

        native.destroyNative()
        banner.destroyBanner()
        StandIn.failLoads = true
        native.loadAd()
        banner.loadAd()
        idle(10)
        StandIn.failLoads = false
        // The old renders are cleared so that the counts below reflect only the retry.
        native.removeAllViews()
        banner.removeAllViews()
        native.retryIfFailed()
        banner.retryIfFailed()
        idle()
        assertEquals(1, native.childCount)
        assertEquals(1, banner.childCount)

        // A destroy while a retry waits drops the retry.
        native.destroyNative()
        banner.destroyBanner()
        native.removeAllViews()
        banner.removeAllViews()
        StandIn.failLoads = true
        native.loadAd()
        banner.loadAd()
        idle()
        // Each view is destroyed after its first failure, while its retry is still waiting.
        native.destroyNative()
        banner.destroyBanner()
        StandIn.failLoads = false
        // The waiting retry would have loaded successfully by now, so a count of zero shows it was
        // dropped.
        idle(3)
        assertEquals(0, native.childCount + banner.childCount)
    }
}
