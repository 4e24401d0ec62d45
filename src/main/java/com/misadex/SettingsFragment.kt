/*
 * Runs a settings screen with three parts: a proxy-mode card that switches between smart and
 * global routing, a boost card whose labels and timers follow AppPrefs and BoostAdController, and
 * a native banner ad at the bottom. onViewCreated binds the views and click handlers, fills both
 * cards, then starts collecting the ad config. Proxy state is read from the proxy chain table on
 * the IO dispatcher, and the views are written only after that read returns. The boost card is
 * redrawn every second by a ticker that runs only between onResume and onPause, and the banner
 * follows the same pause, resume and destroy steps.
 */
package com.misadex

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dushikeji.zhongnongsj.yann.R
import com.google.android.material.card.MaterialCardView
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.evraren.atom.ads.AdManager
import net.evraren.atom.ads.NativeAdView
import net.evraren.atom.database.AppPrefs
import net.evraren.atom.database.SagerDatabase
import net.evraren.atom.ktx.snackbar

class SettingsFragment : BaseFragment(R.layout.layout_settings) {

    private lateinit var proxyModeCard: MaterialCardView
    private lateinit var proxyModeText: TextView
    private lateinit var smartProxyIcon: View

    private lateinit var boostCard: MaterialCardView
    private lateinit var boostButton: TextView
    private lateinit var boostCooldownText: TextView
    private lateinit var boostRemainingText: TextView

    private var bannerAdView: NativeAdView? = null
    /**
     * Records the ad unit the current banner was built for, so that a repeat of the same id does
     * not rebuild the view.
     */
    private var bannerAdId: String? = null

    /**
     * Holds the per-second boost refresh loop so that onPause can stop it and onResume can replace
     * it.
     */
    private var cooldownTickerJob: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireToolbar().setTitle(R.string.settings)

        proxyModeCard = view.findViewById(R.id.proxy_mode_card)
        proxyModeText = view.findViewById(R.id.proxy_mode_text)
        smartProxyIcon = view.findViewById(R.id.smart_proxy_icon)

        boostCard = view.findViewById(R.id.boost_card)
        boostButton = view.findViewById(R.id.boost_button)
        boostCooldownText = view.findViewById(R.id.boost_cooldown_text)
        boostRemainingText = view.findViewById(R.id.boost_remaining_text)

        proxyModeCard.setOnClickListener {
            // Switching is refused while connected, which is the same condition under which
            // refreshProxyCardAlpha dims the card.
            if (AppPrefs.connectionState().connected) {
                snackbar(getString(R.string.vpn_disconnect_first)).show()
            } else {
                toggleProxyMode()
            }
        }

        boostCard.setOnClickListener {
            startBoost()
        }

        // 代理模式状态
        viewLifecycleOwner.lifecycleScope.launch {
            updateProxyMode()
        }

        refreshBoostState()
        refreshProxyCardAlpha()

        // 加载底部 Banner 原生广告
        viewLifecycleOwner.lifecycleScope.launch {
            // filterNotNull waits for the first config to arrive, and distinctUntilChanged means a
            // new banner is loaded only when bannerSettingsId changes.
            AdConfigSync.configFlow
                .filterNotNull()
                .map { it.bannerSettingsId }
                .distinctUntilChanged()
                .collect { adId ->
                    loadBannerAd(adId)
                }
        }
    }

    // 在 IO 线程切换代理模式，完成后提示新模式并刷新界面
    private fun toggleProxyMode() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val (_, isNowSmart) = withContext(Dispatchers.IO) {
                    val chains = SagerDatabase.proxyDao.getChainByType()
                    val chainExists = chains.isNotEmpty()

                    // The mode after the switch is smart exactly when no chain existed before. For
                    // example, an empty chain list gives chainExists false, proxyMode 0, and a
                    // snackbar naming the smart type.
                    val nextState = !chainExists

                    ProxyModeSwitcher.switchMode(requireContext(), chainExists)
                    AppPrefs.proxyMode = if (chainExists) 1 else 0
                    Pair(chainExists, nextState)
                }

                val status =
                    getString(R.string.proxy_type_switch) + (if (isNowSmart) getString(R.string.proxy_type_smart) else getString(
                        R.string.proxy_type_global
                    ))
                this@SettingsFragment.snackbar(status).show()

                // The label is read again from the database rather than taken from nextState, so
                // it shows what switchMode actually stored.
                updateProxyMode() // 更新 UI

            } catch (e: Exception) {}
        }
    }

    // 列表非空即为智能模式
    private suspend fun updateProxyMode() {
        try {
            val isSmart = withContext(Dispatchers.IO) {
                SagerDatabase.proxyDao.getChainByType().isNotEmpty()
            }
            withAppContext {
                proxyModeText.text =
                    getString(if (isSmart) R.string.proxy_type_smart else R.string.proxy_type_global)
                smartProxyIcon.visibility = if (isSmart) View.VISIBLE else View.GONE
            }
        } catch (e: Exception) {}
    }

    override fun onPause() {
        bannerAdView?.onPause()
        cancelCooldownTicker()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The banner gets another load attempt each time the screen returns, in case the earlier
        // load did not succeed.
        bannerAdView?.retryIfFailed()
        // Started here and cancelled in onPause, so the boost card only updates while the fragment
        // is visible.
        startCooldownTicker()
        refreshProxyCardAlpha()
        viewLifecycleOwner.lifecycleScope.launch {
            updateProxyMode()
        }
    }

    private fun refreshProxyCardAlpha() {
        val connected = AppPrefs.connectionState().connected
        proxyModeCard.alpha = if (connected) 0.5f else 1f
    }

    private fun loadBannerAd(adId: String) {
        if (adId.isEmpty()) return
        // An existing banner for the same unit is kept; a different id tears down the old view and
        // builds a new one.
        if (bannerAdView != null && bannerAdId == adId) return

        val adContainer = requireView().findViewById<FrameLayout>(R.id.settings_banner_container)
            ?: return
        adContainer.visibility = View.VISIBLE
        bannerAdView?.destroyNative()
        bannerAdView = null
        // 清除容器所有 NativeAdView 子视图
        for (i in adContainer.childCount - 1 downTo 0) {
            // Walking from the last index down keeps the indices still to be visited valid while
            // children are removed.
            val child = adContainer.getChildAt(i)
            if (child is NativeAdView) adContainer.removeViewAt(i)
        }
        try {
            // The id is stored before the view is built. If construction throws, bannerAdView
            // stays null, so a later emission with the same id still passes the check above and
            // tries again.
            bannerAdId = adId
            val adView = NativeAdView(requireContext())
            adContainer.addView(adView)
            adView.setAdUnit(adId, AdManager.AdPosition.BANNER_SETTINGS)
            adView.loadAd()
            bannerAdView = adView
        } catch (e: Exception) {}
    }

    override fun onDestroyView() {
        bannerAdView?.destroyNative()
        bannerAdView = null
        // Clearing the id lets a recreated view load its banner again, even when the config id has
        // not changed.
        bannerAdId = null
        super.onDestroyView()
    }

    // ======== Boost ========

    private fun refreshBoostState() {
        BoostAdController.resetDailyCountIfNewDay()
        boostCard.visibility = View.VISIBLE

        val prefs = AppPrefs
        // Remaining boost time is shown as hours and minutes, rounded down. For example, 3,725,000
        // ms gives 62 minutes, then h=1 and m=2, which displays as "(01:02)".
        val boostRemaining = prefs.boostExpireAt - System.currentTimeMillis()
        if (boostRemaining > 0) {
            val totalMinutes = (boostRemaining / 60000).toInt()
            val h = totalMinutes / 60
            val m = totalMinutes % 60
            boostRemainingText.text = String.format(Locale.ROOT, "(%02d:%02d)", h, m)
            boostRemainingText.visibility = View.VISIBLE
        } else {
            boostRemainingText.visibility = View.GONE
        }

        val remaining = BoostAdController.getCooldownRemainingMs()

        if (remaining > 0) {
            boostCooldownText.text = getString(
                R.string.boost_cooldown_format,
                BoostAdController.run { remaining.toSeconds() }
            )
            boostCooldownText.visibility = View.VISIBLE
        } else {
            boostCooldownText.visibility = View.GONE
        }

        val checkCompleted = prefs.boostUsedCount >= 12

        // The branches run in priority order: no boost ad unit configured, then the limit of 12
        // uses reached, then cooldown running, then boost in effect, and finally the idle state.
        if (AdConfigSync.config.fullBoostAdId.isEmpty()) {
            boostCard.alpha = 0.5f
            boostButton.text = getString(R.string.boost_btn)
            boostButton.setBackgroundResource(R.drawable.bg_boost_button)
        } else if (checkCompleted) {
            boostCard.alpha = 0.5f
            boostButton.text = getString(R.string.boost_btn_used_up)
            boostButton.setBackgroundResource(R.drawable.bg_boost_button)
        } else if (remaining > 0) {
            boostCard.alpha = 1f
            boostButton.text = getString(R.string.boost_btn_valid)
            boostButton.setBackgroundResource(R.drawable.bg_boost_button_active)
        } else if (BoostStatus.isBoostEffective) {
            boostCard.alpha = 1f
            boostButton.text = getString(R.string.boost_btn_valid)
            boostButton.setBackgroundResource(R.drawable.bg_boost_button_active)
        } else {
            boostCard.alpha = 1f
            // The idle state resets a stale expiry time to 0, which also keeps the remaining-time
            // label hidden on later ticks.
            if (prefs.boostExpireAt != 0L) {
                prefs.boostExpireAt = 0L
            }
            boostButton.text = getString(R.string.boost_btn)
            boostButton.setBackgroundResource(R.drawable.bg_boost_button)
        }
    }

    private fun startBoost() {
        val state = BoostAdController.getBoostState()
        // Only the NotNeeded state goes on to the confirm dialog. Any other state shows its
        // description, if describeState returns one, and stops here.
        if (state !is BoostAdController.BoostState.NotNeeded) {
            BoostAdController.describeState(requireContext(), state)?.let {
                snackbar(it).show()
            }
            return
        }
        BoostAdController.showConfirmDialog(
            this,
            BoostAdController.getBoostMessage(requireContext())
        ) {
            // The callback may run after the fragment has been detached, and refreshBoostState
            // calls getString, which needs an attached fragment.
            if (isAdded) refreshBoostState()
        }
    }

    private fun startCooldownTicker() {
        // Cancelling first ensures repeated onResume calls never leave two loops refreshing the
        // card.
        cancelCooldownTicker()
        cooldownTickerJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                refreshBoostState()
                delay(1000)
            }
        }
    }

    private fun cancelCooldownTicker() {
        cooldownTickerJob?.cancel()
        cooldownTickerJob = null
    }
}
