/*
 * Runs the home screen, where a connect button, a server card and a proxy indicator are driven by
 * SettingsStore and MainActivity. Views are bound once in onViewCreated, and refreshHeader and
 * applyConnectionState re-read SettingsStore there and on each resume. The header is also
 * refreshed after a server is picked in the dialog. A coroutine tied to the view lifecycle waits
 * for SubscriptionManager.awaitPremium, then loads a native banner whenever the configured main
 * banner id changes. adView and loadedAdUnitId together decide whether a banner load can be
 * skipped.
 */
package com.misadex

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.dushikeji.zhongnongsj.yann.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import net.evraren.atom.ads.AdManager
import net.evraren.atom.ads.NativeAdView
import net.evraren.atom.database.SagerDatabase
import net.evraren.atom.database.SettingsStore
import net.evraren.atom.ui.MainActivity
import net.evraren.atom.widget.SimpleVpnButton

class HomeFragment : BaseFragment(R.layout.layout_home) {

    private lateinit var vpnButton: SimpleVpnButton
    private lateinit var serverSelectionCard: CardView
    // 国旗与智能代理指示符
    private lateinit var serverFlag: ImageView
    private lateinit var smartProxyIndicator: ImageView
    private var adView: NativeAdView? = null
    /**
     * This is set before the ad view is built, so it names the last attempted unit even when that
     * attempt threw.
     */
    private var loadedAdUnitId: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        serverSelectionCard = view.findViewById(R.id.server_selection_card)
        serverFlag = view.findViewById(R.id.server_flag)
        smartProxyIndicator = view.findViewById(R.id.smart_proxy_indicator)
        
        vpnButton = view.findViewById(R.id.vpnButton)
        actionBar().setTitle(R.string.app_name)

        vpnButton.setConnectionState(SettingsStore.connectionState())
        vpnButton.setOnClickListener {
            (requireActivity() as MainActivity).toggleService()
        }
        serverSelectionCard.setOnClickListener {
            showServerDialog()
        }
        smartProxyIndicator.setOnClickListener {
            (requireActivity() as MainActivity).navigateTo(R.id.nav_settings)
        }
        refreshHeader()
        applyConnectionState(SettingsStore.connectionState())
        viewLifecycleOwner.lifecycleScope.launch {
            SubscriptionManager.awaitPremium()
            // filterNotNull waits for a config, and distinctUntilChanged stops a repeated id from
            // rebuilding the banner.
            AdConfigSync.configFlow
                .filterNotNull()
                .map { it.bannerMainId }
                .distinctUntilChanged()
                .collect { loadBanner(it) }
        }
    }

    private fun loadBanner(adUnitId: String) {
        if (adUnitId.isEmpty()) return
        // A matching id is skipped only while a view exists, so an id whose load threw is tried
        // again.
        if (adView != null && loadedAdUnitId == adUnitId) return
        val container = requireView().findViewById<FrameLayout>(R.id.banner_container) ?: return
        container.visibility = View.VISIBLE
        adView?.destroyNative()
        adView = null
        // The loop walks backwards so each removal leaves the unvisited lower indices in place;
        // children that are not NativeAdView stay.
        for (i in container.childCount - 1 downTo 0) {
            if (container.getChildAt(i) is NativeAdView) container.removeViewAt(i)
        }
        try {
            loadedAdUnitId = adUnitId
            val view = NativeAdView(requireContext())
            container.addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            view.setAdUnit(adUnitId, AdManager.AdPosition.BANNER_MAIN)
            view.loadAd()
            // adView is assigned only after loadAd returns; if a step throws, adView stays null,
            // and the view already added is removed by the loop above on the next call.
            adView = view
        } catch (e: Exception) {
            // 忽略广告加载异常
        }
    }

    override fun onPause() {
        // 暂停原生广告，避免后台占用资源
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        // 从后台恢复时重试失败的广告
        adView?.retryIfFailed()
        refreshHeader()
        applyConnectionState(SettingsStore.connectionState())
        super.onResume()
    }

    private fun showServerDialog() {
        val dialog = ServerSelectionDialog()
        dialog.setOnServerSelectedListener {
            refreshHeader()
        }
        dialog.show(parentFragmentManager, "server_selection")
    }

    private fun refreshHeader() {
        val selectedServerId = SettingsStore.selectedServerId()
        // Ids above zero mean a server is chosen; zero or less shows R.drawable.logo.
        if (selectedServerId > 0L) {
            val country = SettingsStore.selectedServerCountry()
            val logoRes = LogoResolver.resolve(country)
            serverFlag.setImageResource(logoRes)
        } else {
            serverFlag.setImageResource(R.drawable.logo)
        }
        // The database read runs on IO and the visibility change resumes on the scope's main
        // dispatcher; the indicator shows only when loadAll returns at least one entry.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val hasServers = withContext(Dispatchers.IO) {
                    SagerDatabase.database.loadAll().isNotEmpty()
                }
                smartProxyIndicator.visibility = if (hasServers) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                // 忽略查询异常
            }
        }
    }

    /**
     * The ad goes with the view, so a recreated view loads its banner again.
     */
    override fun onDestroyView() {
        adView?.destroyNative()
        adView = null
        loadedAdUnitId = null
        super.onDestroyView()
    }

    /**
     * This touches lateinit views, so it must only be called after onViewCreated has bound them.
     */
    fun applyConnectionState(state: ConnectionState) {
        vpnButton.setConnectionState(state)
        // While connected the card ignores taps and is drawn at half opacity, so the server cannot
        // be changed then.
        serverSelectionCard.isEnabled = !state.connected
        serverSelectionCard.alpha = if (state.connected) 0.5f else 1.0f
    }
}
