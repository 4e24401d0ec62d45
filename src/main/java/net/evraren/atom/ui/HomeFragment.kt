/*
 * Shows a loading panel while remote config is fetched in a view-lifecycle coroutine, then swaps
 * to a content panel holding the server flag, the smart-proxy indicator and the VPN button. The
 * companion's initialize throttles the fetch and passes the payload to loadConfig, which parses
 * and stores it, replaces the server store and waits for a ping round before refreshing the flag.
 * Errors surface twice: initialize shows a dialog and rethrows, and onViewCreated maps the
 * rethrown type to the loading text. All view fields are set in onViewCreated, so every method
 * touching them must run after it.
 */
package net.evraren.atom.ui

import android.app.AlertDialog
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dushikeji.zhongnongsj.yann.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.evraren.atom.utils.NativeHelper
import net.evraren.atom.widget.SimpleVpnButton
import unnamed.AppFlags
import unnamed.ConfigParser
import unnamed.ImageMap
import unnamed.LinkParser
import unnamed.Navigator
import unnamed.PingerRunner
import unnamed.ProxyMonitor
import com.misadex.ServerError
import unnamed.*
import unnamed.ServerStore
import unnamed.Services
import unnamed.Settings
import unnamed.StringUtils
import unnamed.VpnController
import unnamed.VpnState
import unnamed.fetchRemoteConfig

class HomeFragment : ToolbarFragment {
    lateinit var loadingView: View
    lateinit var loadingText: TextView
    lateinit var contentView: View
    /**
     * Released and cleared in onDestroy; onResume resumes it only when its state reads 4.
     */
    var proxyMonitor: ProxyMonitor? = null
    lateinit var vpnButton: SimpleVpnButton
    
    lateinit var serverSelectionCard: CardView
    lateinit var serverFlag: ImageView
    lateinit var smartProxyIndicator: ImageView

    companion object {
        @JvmStatic
        suspend fun initialize(fragment: HomeFragment) {
            try {
                val now = System.currentTimeMillis()
                // The remote config is fetched at most every two minutes and not while connected
                if (Settings.vpnState.isConnected.not() &&
                    now - Settings.lastConfigFetchTime >= 120000L) {
                    val config = fetchRemoteConfig()
                    fragment.loadConfig(config)
                    // Written only after loadConfig succeeds, so a failed load lets the next call
                    // fetch again at once.
                    Settings.lastConfigFetchTime = System.currentTimeMillis()
                }
            } catch (e: ServerError.Network) {
                fragment.showErrorDialog(fragment.getString(R.string.app_init_error_network))
                throw e
            } catch (e: ServerError.Server) {
                fragment.showErrorDialog(fragment.getString(R.string.app_init_error_server))
                throw e
            } catch (e: ServerError.Client) {
                fragment.showErrorDialog(fragment.getString(R.string.app_init_error_client))
                throw e
            } catch (e: CancellationException) {
                // Leaving the screen cancels the fetch; that is no error to report.
                throw e
            } catch (e: Exception) {
                fragment.showErrorDialog("Unexpected error: ${e.message}")
                throw e
            }
        }
    }

    constructor() : super(R.layout.layout_home)

    /**
     * The order is: parse, store under "c", split into servers, clear the store, then ping. If a
     * payload parses but yields no servers, the new "c" value has already been written before the
     * throw.
     */
    suspend fun loadConfig(s: String) {
        val decrypted = NativeHelper.foo3(s, 1)
        val config = LinkParser.parse(decrypted)
        // A payload that does not parse fails the load, before anything is written to prefs or the
        // server store.
        if (config == null) {
            throw IllegalStateException(requireContext().resources.getString(R.string.app_init_failed))
        }

        // The parsed config is stored re-encoded under the key "c"
        val encoded = NativeHelper.foo2(config.toString(), 2)
        Settings.prefs.putString("c", encoded)

        // Each line of the decoded text is a candidate server entry; an empty or null result fails
        // the load with the init-failed message and leaves the stored servers untouched.
        val list = ConfigParser.parseServers(StringUtils.split(decrypted, "\n"), "")
        if (list.isNullOrEmpty()) {
            throw IllegalStateException(requireContext().resources.getString(R.string.app_init_failed))
        }
        // The store is cleared on the IO dispatcher, and only once a non-empty server list is in
        // hand.
        withContext(Dispatchers.IO) {
            ServerStore.clear(requireContext())
        }
        // The same session id ties each ping started below to the awaitResults call that waits for
        // them.
        val pingSessionId = Settings.nextPingSessionId()
        for (server in list) {
            PingerRunner.ping(pingSessionId, server)
        }
        // updateLogo runs only after awaitResults returns, so the flag reflects state after the
        // ping round.
        coroutineScope {
            PingerRunner.awaitResults(pingSessionId)
            updateLogo()
        }
    }

    fun showErrorDialog(s: String) {
        // An empty string shows no dialog, so an empty notice passed from updateLoadingState is
        // silently skipped.
        if (s.isEmpty()) {
            return
        }

        // Each "!!!" becomes a line break. For example, "Down!!!See <web address>" shows on two
        // lines, and Linkify makes the address tappable.
        val sLinkified = s.replace("!!!", "\n")
        val textView = TextView(requireContext()).apply {
            text = sLinkified
            Linkify.addLinks(this, Linkify.WEB_URLS)
            movementMethod = LinkMovementMethod.getInstance()
            textSize = 18f
            setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_light))
            // 17 dp is converted to pixels with the display density, for example 34 px at density
            // 2.0.
            val padding =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    17f,
                    requireActivity().resources.displayMetrics,
                ).toInt()
            setPadding(padding, padding, padding, padding)
        }
        AlertDialog.Builder(requireActivity())
            .setView(textView)
            .setPositiveButton(getString(android.R.string.ok), null)
            .setIcon(R.drawable.ic_baseline_info_24)
            .setTitle(R.string.message_alert)
            .setCancelable(false)
            .show()
    }

    fun updateLoadingState(
        loadingState: ProxyMonitor.LoadingState,
        message: String?,
    ) {
        // Most states only pick a string. SERVERS also starts Services, opens the Navigator screen
        // and shows the notice dialog, and it does so on every call with that state.
        val string =
            when (loadingState) {
                ProxyMonitor.LoadingState.PREPARING -> getString(R.string.loading_preparing)
                ProxyMonitor.LoadingState.CONFIG ->
                    getString(R.string.loading_remote_config)

                ProxyMonitor.LoadingState.SERVERS -> {
                    Services.getInstance().start()
                    Navigator.getInstance().show(requireActivity())
                    showErrorDialog(Settings.appConfig.notice)
                    getString(R.string.loading_success)
                }
                ProxyMonitor.LoadingState.FAILED ->
                    getString(R.string.loading_failed, message ?: "")
                ProxyMonitor.LoadingState.ERROR_NETWORK ->
                    getString(R.string.app_init_error_network)
                ProxyMonitor.LoadingState.ERROR_SERVER ->
                    getString(R.string.app_init_error_server)
                ProxyMonitor.LoadingState.ERROR_CLIENT ->
                    getString(R.string.app_init_error_client)
            }
        loadingText.text = string
    }

    fun updateLogo() {
        // Only a positive id counts as a selection. A country code with no entry in ImageMap.flags
        // also falls back to the logo.
        if (Settings.selectedServerId() > 0) {
            val countryCode = Settings.selectedCountryCode
            val flagResourceId =
                ImageMap.flags[countryCode] ?: R.drawable.logo
            serverFlag.setImageResource(flagResourceId)
        } else {
            serverFlag.setImageResource(R.drawable.logo)
        }
        // The launch is tied to the view lifecycle, so it is dropped if the view is destroyed
        // first, and viewLifecycleOwner requires that a view exist.
        viewLifecycleOwner.lifecycleScope.launch {
            smartProxyIndicator.isSelected = Settings.isSmartProxyEnabled()
        }
    }

    fun updateVpnState(state: VpnState) {
        vpnButton.updateState(state)
        // While busy, the card ignores clicks and is drawn at half opacity.
        serverSelectionCard.isEnabled = !state.isBusy
        serverSelectionCard.alpha = if (state.isBusy) 0.5f else 1.0f
    }

    override fun onDestroy() {
        // The monitor is tied to the fragment rather than its view, so it outlives view recreation
        // and is released only here.
        proxyMonitor?.release()
        proxyMonitor = null
        super.onDestroy()
    }

    override fun onResume() {
        proxyMonitor?.let {
            if (it.state == 4) {
                it.resume()
            }
        }
        // Flag, indicator and VPN state are re-read from Settings each time the fragment comes
        // back to the foreground.
        updateLogo()
        updateVpnState(Settings.vpnState)
        super.onResume()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        loadingView = view.findViewById(R.id.loading_view)
        loadingText = view.findViewById(R.id.loading_text)
        contentView = view.findViewById(R.id.content_view)
        serverSelectionCard = view.findViewById(R.id.server_selection_card)
        serverFlag = view.findViewById(R.id.server_flag)
        smartProxyIndicator = view.findViewById(R.id.smart_proxy_indicator)
        vpnButton = view.findViewById(R.id.vpnButton)

        toolbar.setTitle(R.string.app_name)

        // When hidden, the button still receives its state and click listener.
        vpnButton.visibility = if (AppFlags.isVpnEnabled) View.VISIBLE else View.GONE
        vpnButton.updateState(Settings.vpnState)
        vpnButton.setOnClickListener {
            VpnController.toggle(requireActivity())
        }
        // The loading panel starts visible with the remote-config text, and the content panel
        // stays hidden until initialize completes.
        updateLoadingState(ProxyMonitor.LoadingState.CONFIG, null)
        loadingView.visibility = View.VISIBLE
        contentView.visibility = View.GONE
        
        // Both the card and the indicator open the same Navigator screen.
        serverSelectionCard.setOnClickListener {
            Navigator.getInstance().show(requireActivity())
        }

        smartProxyIndicator.setOnClickListener {
            Navigator.getInstance().show(requireActivity())
        }

        updateLogo()
        updateVpnState(Settings.vpnState)

        // On any error the loading panel stays visible showing the error text, and no retry is
        // started from here. Cancellation from leaving the view is rethrown, so it never appears
        // as an error state.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                initialize(this@HomeFragment)
                
                updateLoadingState(ProxyMonitor.LoadingState.SERVERS, null)
                loadingView.visibility = View.GONE
                contentView.visibility = View.VISIBLE
                
            } catch (e: ServerError.Network) {
                updateLoadingState(ProxyMonitor.LoadingState.ERROR_NETWORK, null)
            } catch (e: ServerError.Server) {
                updateLoadingState(ProxyMonitor.LoadingState.ERROR_SERVER, null)
            } catch (e: ServerError.Client) {
                updateLoadingState(ProxyMonitor.LoadingState.ERROR_CLIENT, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                updateLoadingState(ProxyMonitor.LoadingState.FAILED, e.message)
            }
        }
    }
}
