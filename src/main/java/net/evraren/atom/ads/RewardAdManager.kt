/*
 * Loads and shows rewarded video ads per ad position through the Apex ADX SDK, keeping one
 * RewardSlot per position behind a process-wide singleton. A caller gives the manager an Activity
 * through setActivity or show, then calls load, which creates the slot on demand and requests an
 * ad. SDK results are posted to the main looper, where they move the slot through LOADING, LOADED,
 * FAILED and IDLE and fire one-shot success or error callbacks. Failed loads retry after a fixed
 * delay up to a configured count, and an optional timeout can fail a load early. Closing, play end
 * or a play error stamps lastShowTime, which isWithinInterval compares against a ten-second
 * window.
 */
package net.evraren.atom.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.apex.adx.AdRewardVerify
import com.apex.adx.ApexAdxReward
import com.apex.adx.domain.ApexAdxError
import com.apex.adx.listener.ApexAdxRewardListener
import com.apex.adx.req.ApexAdxRewardRequest
import com.dushikeji.zhongnongsj.yann.R
import com.misadex.AdConfigSync
import com.misadex.AdTracker
import com.misadex.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.evraren.atom.SagerNet
import java.lang.ref.WeakReference

/**
 * The private constructor leaves getInstance as the only way to create it, so every caller shares
 * the same slots, Activity reference and lastShowTime.
 */
class RewardAdManager private constructor() {
  companion object {
    @Volatile
    private var instance: RewardAdManager? = null
    /**
     * The volatile read skips the lock once the instance is set, and the second check inside
     * synchronized stops two threads that both saw null from each creating one.
     */
    fun getInstance(): RewardAdManager {
      return instance ?: synchronized(this) {
        instance ?: RewardAdManager().also { instance = it }
      }
    }
  }

  private val adTag = "ad"
  /**
   * Wall-clock milliseconds of the last close, play end or play error, and zero until then.
   */
  private var lastShowTime: Long = 0
  private val intervalMillis = 10_000L
  /**
   * Held weakly so the manager does not keep a finished Activity alive; requestAd fails the load
   * when it is cleared, finishing or destroyed.
   */
  private var activityRef: WeakReference<Activity>? = null

  /**
   * A slot is created only by load, so show for a position that was never loaded does nothing.
   */
  private val slots = mutableMapOf<AdManager.AdPosition, RewardSlot>()

  fun load(adPosition: AdManager.AdPosition, timeoutMillis: Long = 0L,
           onSuccess: (() -> Unit)? = null, onError: ((String) -> Unit)? = null) {
    // A timeoutMillis of zero or less means no timeout job is started.
    slots.getOrPut(adPosition) { RewardSlot(adPosition) }.load(onSuccess, onError, timeoutMillis)
  }

  /**
   * Also refreshes the Activity that later load requests will build their ad with.
   */
  fun show(activity: Activity, adPosition: AdManager.AdPosition, onClose: (() -> Unit)? = null) {
    activityRef = WeakReference(activity)
    slots[adPosition]?.show(activity, onClose)
  }

  fun setActivity(activity: Activity) {
    activityRef = WeakReference(activity)
  }

  /**
   * With lastShowTime at 1,000,000 ms, a call at 1,009,999 returns true and one at 1,010,000
   * returns false.
   */
  fun isWithinInterval(): Boolean {
    return System.currentTimeMillis() - lastShowTime < intervalMillis
  }

  /**
   * Inner so the listener can reach the manager's adTag, lastShowTime and activityRef.
   */
  inner class RewardSlot(private val adType: AdManager.AdPosition) {
    private val retryDelayMillis = 5 * 1000L
    var state = AdManager.AdState.IDLE
    var rewardAd: ApexAdxReward? = null
    private var successCallback: (() -> Unit)? = null
    private var errorCallback: ((String) -> Unit)? = null
    private var closeCallback: (() -> Unit)? = null
    var retryCount = 0
    /**
     * Read from the synced config on every access, so a changed value applies at the next retry
     * check.
     */
    private val maxRetries: Int
      get() = AdConfigSync.config.maxAdLoadRetryCount
    private var timeoutJob: Job? = null
    private val isLoaded: Boolean get() = state == AdManager.AdState.LOADED

    /**
     * Clears only the load callbacks; closeCallback survives so the reward handler can still call
     * it.
     */
    private fun resetCallbacks() {
      successCallback = null
      errorCallback = null
    }


    fun load(onSuccess: (() -> Unit)?, onError: ((String) -> Unit)?, timeoutMillis: Long = 0L) {
      if (!AdManager.isSdkInitialized()) {
        Logger.d(adTag, "SDK is not initialized, ${adType.name} return")
        state = AdManager.AdState.FAILED
        onError?.invoke("SDK is not initialized, ${adType.name} return")
        return
      }

      // A second load while one is pending or loaded returns before storing its callbacks, so
      // those callbacks are never called.
      if (state == AdManager.AdState.LOADING || isLoaded) {
        Logger.d(adTag, "${adType.name} 已加载或正在加载：$state")
        return
      }

      // Only REWARD_FULL_CHECK_IN has an ad id; any other position is logged and keeps its state.
      when (adType) {
        AdManager.AdPosition.REWARD_FULL_CHECK_IN -> {
          val adId = AdConfigSync.config.fullBoostAdId
          if (adId.isNotEmpty()) {
            successCallback = onSuccess
            errorCallback = onError

            // The job acts only while still LOADING; after it fires, state is FAILED, so any later
            // listener result is dropped by the handlers' LOADING checks.
            if (timeoutMillis > 0) {
              timeoutJob?.cancel()
              timeoutJob = CoroutineScope(Dispatchers.Main).launch {
                delay(timeoutMillis)
                if (state == AdManager.AdState.LOADING) {
                  Logger.d(adTag, "${adType.name} 广告加载超时")
                  state = AdManager.AdState.FAILED
                  errorCallback?.invoke(
                    SagerNet.application.getString(R.string.ad_timeout)
                  )
                  resetCallbacks()
                }
              }
            }

            // State is set before requestAd so the handlers' LOADING checks pass, and retryCount
            // restarts for each fresh load.
            state = AdManager.AdState.LOADING
            retryCount = 0
            requestAd(adId)
          } else {
            state = AdManager.AdState.FAILED
            onError?.invoke("Invalid Id")
          }
        }

        else -> {
          Logger.d(adTag, "${adType.name} 不支持加载广告")
        }
      }
    }

    private fun requestAd(adId: String) {
      // With maxRetries 3, the third error already fails inside handleLoadError, so this check
      // fires mainly when the configured maximum is zero or below, or was lowered mid-chain.
      if (retryCount >= maxRetries) {
        state = AdManager.AdState.FAILED
        Logger.e(
          adTag,
          "${adType.name} 广告加载失败，已重试 $retryCount 次，达到最大重试限制 $maxRetries"
        )
        errorCallback?.invoke("Ad load failed: max retries")
        resetCallbacks()
        return
      }

      val activity = activityRef?.get()
      if (activity == null || activity.isFinishing || activity.isDestroyed) {
        Logger.e(adTag, "${adType.name} 无法加载广告，Activity 无效")
        state = AdManager.AdState.FAILED
        errorCallback?.invoke("No valid activity")
        resetCallbacks()
        return
      }

      val request = ApexAdxRewardRequest(adId, "", null)

      // A new SDK object and listener are built on every attempt and replace rewardAd; the
      // listener keeps this attempt's Activity for the reload after close or play error.
      rewardAd = ApexAdxReward(
        activity,
        request,
        object : ApexAdxRewardListener {
          private val manager = this@RewardAdManager
          private val slot = this@RewardSlot
          private val currentActivity: Activity = activity

          // A result arriving after a timeout or final failure finds a state other than LOADING
          // and is ignored.
          private fun handleLoadSuccess(manager: RewardAdManager, slot: RewardSlot) {
            if (slot.state == AdManager.AdState.LOADING) {
              slot.state = AdManager.AdState.LOADED
              slot.retryCount = 0
              slot.timeoutJob?.cancel()
              Logger.d(
                manager.adTag,
                "${slot.adType.name} 广告加载成功，重试次数重置为 ${slot.retryCount}（最大重试：${slot.maxRetries}）"
              )
              slot.successCallback?.invoke()
              slot.resetCallbacks()
            }
          }

          private fun handleLoadError(
            manager: RewardAdManager,
            slot: RewardSlot,
            error: ApexAdxError?,
            adId: String
          ) {
            if (slot.state == AdManager.AdState.LOADING) {
              Logger.e(
                manager.adTag,
                "${slot.adType.name} 广告加载失败，重试次数 ${slot.retryCount}，最大重试：${slot.maxRetries}"
              )
              // Counting before comparing makes maxRetries the total number of load attempts, not
              // the number of extra ones.
              slot.retryCount++
              if (slot.retryCount < slot.maxRetries) {
                Logger.d(
                  manager.adTag,
                  "${slot.adType.name} 广告加载重试第 ${slot.retryCount} 次"
                )
                // Waits five seconds on the main looper; requestAd then checks the retry limit and
                // the Activity again.
                Handler(Looper.getMainLooper()).postDelayed(
                  { slot.requestAd(adId) },
                  retryDelayMillis
                )
              } else {
                slot.state = AdManager.AdState.FAILED
                slot.timeoutJob?.cancel()
                // The message is "code,msg", and either part prints as null when the SDK gave no
                // error object.
                slot.errorCallback?.invoke("${error?.code},${error?.msg}")
                slot.resetCallbacks()
              }
            }
          }

          // closeCallback fires here, when the reward is granted; handleClosed only clears it, so
          // a video closed without a reward never calls it.
          private fun handleRewarded(manager: RewardAdManager, slot: RewardSlot, result: String) {
            Logger.d(
              manager.adTag,
              "${slot.adType.name} 视频广告奖励成功: result=$result"
            )
            slot.closeCallback?.invoke()
          }

          private fun handlePlayError(
            manager: RewardAdManager,
            slot: RewardSlot,
            error: ApexAdxError?,
            activity: Activity
          ) {
            // Dropping the ad and marking FAILED lets a later load pass its duplicate guard and
            // start over.
            slot.rewardAd = null
            slot.state = AdManager.AdState.FAILED
            manager.lastShowTime = System.currentTimeMillis()
            Logger.e(
              manager.adTag,
              "${slot.adType.name} 广告播放失败: ${error?.code}, ${error?.msg}"
            )
            // The reload is skipped when the Activity captured at request time is finishing or
            // destroyed.
            if (!activity.isFinishing && !activity.isDestroyed) {
              AdManager.reloadAd(activity)
            }
          }

          private fun handleClosed(
            manager: RewardAdManager,
            slot: RewardSlot,
            activity: Activity
          ) {
            manager.lastShowTime = System.currentTimeMillis()
            Logger.d(
              manager.adTag,
              "${slot.adType.name} 广告关闭，更新lastShowTime: ${manager.lastShowTime}"
            )
            slot.rewardAd = null
            // rewardAd is cleared and state set to IDLE so the next load builds a new ad instead
            // of returning early.
            slot.state = AdManager.AdState.IDLE
            slot.closeCallback = null
            if (!activity.isFinishing && !activity.isDestroyed) {
              AdManager.reloadAd(activity)
            }
          }

          // 加载成功
          override fun onVideoAdLoadSuccess(result: String) {
            // Posting keeps every slot state change on the main looper, alongside the timeout
            // coroutine and the retry posts.
            Handler(Looper.getMainLooper()).post { handleLoadSuccess(manager, slot) }
          }

          // 加载失败
          override fun onVideoAdLoadError(error: ApexAdxError?, result: String) {
            Handler(Looper.getMainLooper()).post {
              handleLoadError(
                manager,
                slot,
                error,
                adId
              )
            }
          }

          override fun onVideoAdPlayStart() {
            Logger.d(
              manager.adTag,
              "${slot.adType.name} onAdShow"
            )
            AdTracker.onPlayStart(slot.adType)
          }

          override fun onVideoAdClicked() {
            AdManager.reportClick(slot.adType)
            Logger.d(
              manager.adTag,
              "${slot.adType.name} onClick"
            )
            AdTracker.onClick(slot.adType)
          }

          // 播放成功
          override fun onVideoAdPlayEnd() {
            // Stamped directly on the callback thread rather than posted.
            manager.lastShowTime = System.currentTimeMillis()
            Logger.d(
              manager.adTag,
              "${slot.adType.name} onAdPlayEnd"
            )
          }

          override fun onVideoRewarded(result: String, rewardVerify: AdRewardVerify) {
            // The tracker call runs right away, while the handler is posted and runs afterwards.
            Handler(Looper.getMainLooper()).post { handleRewarded(manager, slot, result) }
            AdTracker.onRewarded(slot.adType)
          }

          override fun onVideoAdClosed() {
            Handler(Looper.getMainLooper()).post { handleClosed(manager, slot, currentActivity) }
          }

          // 播放失败
          override fun onVideoAdPlayError(error: ApexAdxError?, result: String) {
            Handler(Looper.getMainLooper()).post {
              handlePlayError(
                manager,
                slot,
                error,
                currentActivity
              )
            }
          }
        })
      // Starts the request; its outcome arrives only through the listener above.
      rewardAd?.loadRewardAd()
    }

    /**
     * closeCallback is stored even when rewardAd is null, in which case nothing is shown.
     */
    fun show(activity: Activity, onClose: (() -> Unit)?) {
      closeCallback = onClose
      rewardAd?.show(null)
    }
  }
}
