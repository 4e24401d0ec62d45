/*
 * Runs the full-boost flow after check-in. A confirm dialog leads to showBoostOffer, which shows a
 * loading dialog and loads a rewarded ad, then either shows the ad or falls back to the failure
 * path. Each reward goes through grantBoostPack, which extends DataStore.boostEndTime, records
 * lastRewardTime and increments dailyCount. getBoostState reads those same DataStore fields to
 * choose Disabled, DailyLimitReached (12 grants a day), Cooldown (60 seconds after a grant) or
 * NotNeeded, and describeState turns that state into text. Daily counters reset lazily whenever
 * resetDailyCountIfNewDay sees a new date key.
 */
package com.misadex

import android.app.AlertDialog
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.dushikeji.zhongnongsj.yann.R
import net.evraren.atom.ads.AdManager
import net.evraren.atom.ads.RewardAdManager
import net.evraren.atom.database.DataStore

/**
 * 满仓加倍广告控制器
 * 封装“签到后满仓加倍”的广告加载、展示和奖励发放。
 */
object BoostAdController {

    /**
     * 当前加倍按钮状态
     */
    sealed class BoostState {
        /**
         * Returned when fullBoostAdId is empty; this check comes before any counter reset or
         * cooldown check.
         */
        object Disabled : BoostState()
        object NotNeeded : BoostState()
        /**
         * remainingSeconds is rounded up from milliseconds by toSeconds, so 1 ms left still shows
         * as 1 second.
         */
        class Cooldown(val remainingSeconds: Int) : BoostState()
        object DailyLimitReached : BoostState()
    }

    /**
     * 广告加载完成后关闭等待框并展示激励视频，获得奖励后发放
     */
    private fun showRewardAd(dialog: ConfirmDialog, activity: FragmentActivity, onReward: () -> Unit) {
        // The loading dialog closes before the ad appears, and the lambda passed to show runs only
        // when the ad reports a reward.
        dialog.dismiss()
        RewardAdManager.getInstance().show(activity, AdManager.AdPosition.REWARD_FULL_CHECK_IN) {
            onBoostGranted(onReward)
        }
    }

    /**
     * 广告返回奖励后发放满仓加倍礼包
     */
    private fun onBoostGranted(onReward: () -> Unit) {
        grantBoostPack()
        onReward()
    }

    /**
     * 广告加载失败时关闭等待框并处理本地兜底逻辑
     */
    private fun onAdFailure(dialog: ConfirmDialog, activity: FragmentActivity, onReward: () -> Unit, message: String) {
        dialog.dismiss()
        showAdFailedDialog(activity, message)
        // When rewardIfFullBoostFailed is set, a failed load still grants the pack after the error
        // dialog opens, so it counts toward the daily limit and starts the cooldown.
        if (AdConfigSync.config.rewardIfFullBoostFailed) {
            grantBoostPack()
            onReward()
        }
    }

    /**
     * 显示加倍说明确认框
     */
    fun showConfirmDialog(fragment: Fragment, infoText: CharSequence, positiveResId: Int = R.string.confirm, onReward: () -> Unit) {
        // Cancel only closes the dialog; only the positive button goes on to load the ad.
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(R.string.boost_title)
            .setMessage(infoText)
            .setCancelable(false)
            .setPositiveButton(positiveResId) { _, _ ->
                showBoostOffer(fragment, onReward)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * 根据本地冷却、广告开关等状态判断加倍按钮状态
     */
    fun getBoostState(): BoostState {
        if (AdConfigSync.config.fullBoostAdId.isEmpty()) return BoostState.Disabled
        // The reset runs before dailyCount is read, so yesterday's count cannot block today.
        resetDailyCountIfNewDay()
        val store = DataStore
        // The daily limit takes precedence over the cooldown: after 12 grants today, the cooldown
        // is not checked.
        if (store.dailyCount >= 12) {
            return BoostState.DailyLimitReached
        }
        val remainingMs = getCooldownRemainingMs()
        if (remainingMs > 0L) {
            return BoostState.Cooldown(remainingMs.toSeconds())
        }
        return BoostState.NotNeeded
    }

    /**
     * 显示等待框并加载激励视频广告
     */
    fun showBoostOffer(fragment: Fragment, onReward: () -> Unit) {
        // A detached fragment has no activity, so nothing is shown or loaded.
        val activity = fragment.activity ?: return
        val dialog = ConfirmDialog.Builder()
            .message(fragment.getString(R.string.ad_loading))
            .cancelable(false)
            .show(fragment.parentFragmentManager)
        // The activity is set before load; 30000L is the load timeout in milliseconds, and both
        // the success lambda and the failure lambda dismiss the loading dialog.
        RewardAdManager.getInstance().setActivity(activity)
        RewardAdManager.getInstance().load(
            AdManager.AdPosition.REWARD_FULL_CHECK_IN,
            30000L,
            { showRewardAd(dialog, activity, onReward) },
            { message -> onAdFailure(dialog, activity, onReward, message) }
        )
    }

    /**
     * 获取加倍说明文案
     */
    fun getBoostMessage(context: Context): String {
        // boostPackDurationMinute is passed as the format argument of boost_message.
        return context.getString(R.string.boost_message, AdConfigSync.config.boostPackDurationMinute)
    }

    /**
     * 计算本地冷却剩余时间
     */
    fun getCooldownRemainingMs(): Long {
        val last = DataStore.lastRewardTime
        // A lastRewardTime of zero or less means no reward is recorded, so there is no cooldown.
        if (last <= 0L) return 0L
        val now = System.currentTimeMillis()
        val elapsed = now - last
        // A negative elapsed time (the clock moved back) or one of 60 s or more ends the cooldown;
        // a reward 15000 ms ago leaves 45000 ms.
        if (elapsed < 0L || elapsed >= 60000L) return 0L
        return 60000L - elapsed
    }

    /**
     * 获得奖励后顺延加速时间并更新本地状态
     */
    fun grantBoostPack() {
        resetDailyCountIfNewDay()
        val now = System.currentTimeMillis()
        // Converts minutes to milliseconds, with the 1000L making the result Long; 30 minutes
        // gives 1800000 ms.
        val duration = AdConfigSync.config.boostPackDurationMinute * 60 * 1000L
        val store = DataStore
        // An unexpired boost is extended from its current end rather than from now, so grants
        // stack.
        val start = if (store.boostEndTime > now) store.boostEndTime else now
        val end = start + duration
        val maxEnd = now + 86400000L
        // The end is capped at 24 hours from now: with 23.5 h left and a 60-minute pack, end - now
        // is 24.5 h, so boostEndTime becomes now + 86400000.
        store.boostEndTime = if (end - now > 86400000L) {
            maxEnd
        } else {
            end
        }
        // This timestamp starts the 60-second cooldown that getCooldownRemainingMs measures.
        store.lastRewardTime = now
        store.dailyCount += 1
    }

    /**
     * 每日 0 点后重置满仓加倍次数
     */
    fun resetDailyCountIfNewDay() {
        // Comparing date keys rather than elapsed time resets the count on the first call after
        // local midnight, however long the gap.
        val todayKey = todayDateKey()
        val store = DataStore
        if (store.dayKey != todayKey) {
            store.dayKey = todayKey
            store.dailyCount = 0
        }
    }

    /**
     * 激励视频加载失败后的提示
     */
    fun showAdFailedDialog(context: Context, message: String) {
        AlertDialog.Builder(context)
            .setTitle(R.string.ad_failed)
            .setMessage(describeError(context, message))
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Ceiling division: 0 stays 0, 1 ms becomes 1, and 1001 ms becomes 2.
     */
    fun Long.toSeconds(): Int = ((this + 999L) / 1000L).toInt()

    /**
     * 生成 yyyyMMdd 形式的当日日期键
     */
    fun todayDateKey(): Int {
        val calendar = java.util.Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the + 1; the key packs year, month and day as
        // YYYYMMDD decimal digits.
        return calendar.get(java.util.Calendar.YEAR) * 10000 +
            (calendar.get(java.util.Calendar.MONTH) + 1) * 100 +
            calendar.get(java.util.Calendar.DAY_OF_MONTH)
    }

    /**
     * 根据当前加倍状态生成按钮旁边展示的说明文字
     */
    fun describeState(context: Context, state: BoostState): String? {
        // NotNeeded yields null, meaning there is no text to show.
        return when (state) {
            BoostState.NotNeeded -> null
            BoostState.Disabled -> context.getString(R.string.boost_temporarily_disabled)
            BoostState.DailyLimitReached -> context.getString(R.string.boost_daily_limit_reached)
            is BoostState.Cooldown -> context.getString(R.string.boost_cooldown_wait, state.remainingSeconds)
        }
    }

    /**
     * 将广告 SDK 返回的错误转换为更适合用户理解的提示
     */
    fun describeError(context: Context, message: String): String {
        return when {
            // The checks are case-insensitive and run in order, so a message containing both
            // "timeout" and "network" gets the timeout text plus the generic suggestion.
            message.contains("timeout", ignoreCase = true) -> context.getString(R.string.ad_timeout) + "\n" + context.getString(R.string.ad_error_generic_suggestion)
            message.contains("network", ignoreCase = true) || message.contains("connect", ignoreCase = true) -> context.getString(R.string.ad_error_network)
            else -> context.getString(R.string.ad_error_generic_suggestion)
        }
    }
}
