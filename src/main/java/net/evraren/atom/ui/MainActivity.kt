/*
 * Runs the app's single screen: a boot overlay driven by subscription state flows, a navigation
 * drawer that swaps fragments into one holder, and a connect flow that waits for an interstitial
 * ad before asking for VPN permission. Service state arrives through the ServiceBinder callbacks.
 * It is written to DataStore.serviceState and pushed to the home fragment by refreshDashboard.
 * Connecting runs through toggleService, showInterstitialAd, startVpnFlow and, when no proxy is
 * selected, autoSelectProfile. adPending and connectionJob are shared by these steps and the
 * lifecycle callbacks, and the listeners registered in onCreate are released in onDestroy.
 */
package net.evraren.atom.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.preference.PreferenceDataStore
import com.dushikeji.zhongnongsj.yann.R
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.misadex.AboutFragment
import com.misadex.ActivityMainBinding
import com.misadex.AdConfigSync
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.misadex.BaseFragment
import com.misadex.BootState
import com.misadex.ConnectionReporter
import com.misadex.DialogBootBinding
import com.misadex.HomeFragment
import com.misadex.IService
import com.misadex.InitErrorReason
import com.misadex.PreferenceChangeListener
import com.misadex.ProfileChangeListener
import com.misadex.ServiceBinder
import com.misadex.ServiceState
import com.misadex.SettingsFragment
import com.misadex.StatusCode
import com.misadex.SubscriptionManager
import com.misadex.TimeCheckPolicy
import com.misadex.TimeSync
import com.misadex.UrlTester
import com.misadex.runIO as runInBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import net.evraren.atom.SagerNet
import net.evraren.atom.ads.AdManager
import net.evraren.atom.ads.AppOpenAdManager
import net.evraren.atom.ads.InterstitialAdManager
import net.evraren.atom.aidl.SpeedDisplayData
import net.evraren.atom.aidl.TrafficData
import net.evraren.atom.database.DataStore
import net.evraren.atom.database.ProfileEvents
import net.evraren.atom.database.ProfileNotifier
import net.evraren.atom.database.ProxyEntity
import net.evraren.atom.database.SagerDatabase
import java.util.concurrent.CancellationException
import kotlin.system.exitProcess

class MainActivity : ThemedActivity(),
    ServiceBinder.BindCallback,
    PreferenceChangeListener,
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned first in onCreate. If that assignment fails, onCreate returns before launching the
     * flow collectors, so those collectors always have views to work on.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Holds whichever of the two drawer views suits the current theme; onCreate removes the other
     * one from the layout.
     */
    lateinit var navigationView: NavigationView
    /**
     * Bound in onCreate, rebound in onServiceDied and unbound in onDestroy; its interval is
     * changed in onStart and onStop.
     */
    private val serviceConnection = ServiceBinder(2, true)
    /**
     * Runs the ad wait and then the VPN flow. Its isActive status blocks a second attempt. It is
     * cancelled from the dialog's cancel button, from onStop while an ad is pending, and from
     * onDestroy.
     */
    private var connectionJob: Job? = null
    /**
     * True while showInterstitialAd is waiting for the ad. onConnectCancel uses it to choose
     * between cancelling the job and stopping the service, and onResume skips the app-open ad
     * while it is set.
     */
    private var adPending = false
    /**
     * showConnectingDialog dismisses the previous dialog before storing a new one, so this field
     * tracks at most one dialog.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Kept so showDegradedDialog does not stack a second copy while one is already showing.
     */
    private var bootDialog: AlertDialog? = null
    /**
     * The flow re-emits when the activity starts again. This flag lets the non-degraded Ready
     * setup (home screen, ad preloading, message, clock check) run only once per activity
     * instance.
     */
    private var stateHandled = false
    /**
     * Limits the stale-config dialog to one showing per activity instance.
     */
    private var staleConfigWarned = false
    /**
     * Limits the degraded notice to one showing per activity instance.
     */
    private var degradedNoticeShown = false

    /**
     * The contract's result is read as a denial flag; only a denial produces feedback.
     */
    private val vpnPermissionLauncher = registerForActivityResult(VpnRequestActivity.PermissionContract()) { denied ->
        onVpnPermissionResult(denied)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Any exception during setup is swallowed; the isInitialized check after the try decides
        // whether the rest of onCreate runs.
        try {
            super.onCreate(savedInstanceState)
            binding = ActivityMainBinding.inflate(layoutInflater)

            // Only the black theme uses navViewBlack; every other theme keeps navView.
            val isBlackTheme = intArrayOf(R.style.Theme_SagerNet_Black).contains(themeResId())
            if (isBlackTheme) {
                navigationView = binding.navViewBlack
                binding.drawerLayout.removeView(binding.navView)
            } else {
                navigationView = binding.navView
                binding.drawerLayout.removeView(binding.navViewBlack)
            }
            navigationView.setNavigationItemSelectedListener(this)

            // This callback is always enabled, so the system's default back behaviour never runs
            // while the activity is shown.
            onBackPressedDispatcher.addCallback {
                handleBackPressed(this)
            }

            // The root view is attached only after the unused drawer view has been removed.
            setContentView(binding.root)
            // The drawer stays locked closed until applyBootState receives Ready.
            binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            binding.boot.restartButton.setOnClickListener { onRestartClick(it) }
            binding.boot.retryButton.setOnClickListener { onRetryClick(it) }
            binding.boot.quitButton.setOnClickListener { onQuitClick(it) }

            // Only navigation-bar insets are applied, as left, right and bottom padding; the top
            // padding is set to zero.
            ViewCompat.setOnApplyWindowInsetsListener(binding.coordinator) { v, insets ->
                applyNavInsets(v, insets)
            }

            // Starts from Idle so the dashboard shows a stopped state until onServiceReady reports
            // the real one.
            updateVpnState(ServiceState.Idle)

            serviceConnection.bindService(this, this)
            DataStore.configurationStore
                .registerChangeListener(this)
            ProfileEvents.setListener(ProfileChangeListener(this))

            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip
            // the request; request code 0 has no result handler here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0
                )
            }
        } catch (e: Exception) {
            // Setup errors are swallowed; the binding check below stops further work.
        }

        // Without a binding, none of the views that applyBootState touches exist, so the state
        // collectors are not started.
        if (!::binding.isInitialized) return

        lifecycleScope.launch {
            // Collection starts each time the activity reaches STARTED and is cancelled on stop.
            // The same BootState can therefore arrive again after a restart, which the one-shot
            // flags guard against.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                SubscriptionManager.instance.getStateFlow().collect { s ->
                    applyBootState(s)
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The flag is set before the dialog is shown, so a repeated true emission produces
                // no second dialog.
                SubscriptionManager.instance.getShowPaywallFlow().collect { stale ->
                    if (stale && !staleConfigWarned) {
                        staleConfigWarned = true
                        showMessageDialog(R.string.app_init_stale_config)
                    }
                }
            }
        }

        SubscriptionManager.instance.onTrialCheck()
    }

    /**
     * Maps each BootState to the boot overlay. Ready hides the overlay. Failed shows the error
     * group. ActionRequired hides both groups and opens the boot dialog. LoadingConfig and
     * Initializing show the loading group with different text.
     */
    private fun applyBootState(state: BootState) {
        when (state) {
            is BootState.Ready -> {
                binding.boot.root.visibility = View.GONE
                binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                // The degraded branch never sets stateHandled. A later non-degraded Ready
                // therefore still runs the full one-time setup.
                if (state.degraded) {
                    // Navigation to home happens only when the holder is empty. A re-emitted Ready
                    // keeps whichever fragment the user is on.
                    if (
                        supportFragmentManager.findFragmentById(R.id.fragment_holder) == null
                    ) {
                        navigateTo(R.id.nav_home)
                    }
                    if (!degradedNoticeShown) {
                        degradedNoticeShown = true
                        showMessageDialog(R.string.boot_degraded_notice)
                    }
                } else if (!stateHandled) {
                    stateHandled = true
                    if (
                        supportFragmentManager.findFragmentById(R.id.fragment_holder) == null
                    ) {
                        navigateTo(R.id.nav_home)
                    }
                    // Preloads both the main interstitial and the app-open ad once boot is ready,
                    // so later connect attempts may find an ad already loaded.
                    val overlay = InterstitialAdManager.getInstance()
                    overlay.setActivity(this)
                    overlay.load(AdManager.AdPosition.INTERSTITIAL_MAIN)
                    AppOpenAdManager.getInstance().loadAdIfNeeded(this)
                    // showLinkMessage returns immediately for an empty message, so nothing is
                    // shown when there is no pending error text.
                    showLinkMessage(SubscriptionManager.instance.getErrorMessageOnce())
                    checkClockAccuracy()
                }
            }

            is BootState.Failed -> {
                // Shows the error group with text chosen by errorMessageFor; the restart and retry
                // buttons on the overlay feed back into SubscriptionManager.
                binding.boot.root.visibility = View.VISIBLE
                binding.boot.loadingGroup.visibility = View.GONE
                binding.boot.errorGroup.visibility = View.VISIBLE
                binding.boot.errorText.setText(errorMessageFor(state.reason))
            }

            is BootState.ActionRequired -> {
                binding.boot.root.visibility = View.VISIBLE
                binding.boot.loadingGroup.visibility = View.GONE
                binding.boot.errorGroup.visibility = View.GONE
                // Both overlay groups are hidden, so the overlay only blocks the screen behind the
                // non-cancelable boot dialog.
                showDegradedDialog()
            }

            is BootState.LoadingConfig -> {
                binding.boot.root.visibility = View.VISIBLE
                binding.boot.loadingGroup.visibility = View.VISIBLE
                binding.boot.errorGroup.visibility = View.GONE
                binding.boot.loadingText.setText(R.string.loading_remote_config)
            }

            is BootState.Initializing -> {
                binding.boot.root.visibility = View.VISIBLE
                binding.boot.loadingGroup.visibility = View.VISIBLE
                binding.boot.errorGroup.visibility = View.GONE
                binding.boot.loadingText.setText(R.string.boot_initializing)
            }
        }
    }

    /**
     * Any reason outside the four listed falls back to the generic failure text.
     */
    private fun errorMessageFor(reason: InitErrorReason): Int = when (reason) {
        InitErrorReason.NETWORK -> R.string.app_init_error_network
        InitErrorReason.SERVER -> R.string.app_init_error_server
        InitErrorReason.CLIENT -> R.string.app_init_error_client
        InitErrorReason.TIMEOUT -> R.string.app_init_error_timeout
        else -> R.string.app_init_failed
    }

    /**
     * The dialog is not cancelable, so only the OK button closes it.
     */
    private fun showMessageDialog(messageId: Int) {
        MaterialAlertDialogBuilder(this)
            .setMessage(messageId)
            .setPositiveButton(android.R.string.ok, null)
            .setCancelable(false)
            .show()
    }

    /**
     * Returns early while a boot dialog is showing, so repeated ActionRequired emissions don't
     * open duplicates.
     */
    private fun showDegradedDialog() {
        if (bootDialog?.isShowing == true) return
        val dialogBinding = DialogBootBinding.inflate(layoutInflater)
        val dialog = MaterialAlertDialogBuilder(this)
            .setView(dialogBinding.root)
            .setCancelable(false)
            .create()
        // OK dismisses the dialog and then calls onResume on SubscriptionManager, in that order.
        dialogBinding.okButton.setOnClickListener { onDialogOk(dialog, it) }
        bootDialog = dialog
        dialog.show()
    }

    /**
     * The restart button calls retryOnError; the retry button below calls confirmPending.
     */
    private fun onRestartClick(view: View) {
        SubscriptionManager.instance.retryOnError()
    }

    private fun onRetryClick(view: View) {
        SubscriptionManager.instance.confirmPending()
    }

    /**
     * finishAndRemoveTask also removes the task from the recent-apps list.
     */
    private fun onQuitClick(view: View) {
        finishAndRemoveTask()
    }

    private fun onDialogOk(dialog: AlertDialog, view: View) {
        dialog.dismiss()
        SubscriptionManager.instance.onResume()
    }

    /**
     * Returns the insets unconsumed, so child views still receive them.
     */
    private fun applyNavInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        view.setPadding(bars.left, 0, bars.right, bars.bottom)
        return insets
    }

    /**
     * Snackbars are anchored to the coordinator, the same view that receives the navigation-bar
     * padding.
     */
    override fun createSnackbar(text: CharSequence): Snackbar {
        return Snackbar.make(binding.coordinator, text, Snackbar.LENGTH_LONG)
    }

    /**
     * Non-premium users always send the task to the background. Premium users do so only from
     * HomeFragment; from any other screen they return to home.
     */
    private fun handleBackPressed(callback: OnBackPressedCallback) {
        if (!SubscriptionManager.instance.isPremium()) {
            moveTaskToBack(true)
        } else {
            val fg = supportFragmentManager.findFragmentById(R.id.fragment_holder)
            if (fg is HomeFragment) {
                moveTaskToBack(true)
            } else {
                navigateTo(R.id.nav_home)
            }
        }
    }

    /**
     * commitAllowingStateLoss avoids an exception when this runs after state has been saved, for
     * example from a flow emission. The transaction can be lost if the activity is later restored.
     */
    fun displayFragment(fragment: BaseFragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_holder, fragment)
            .commitAllowingStateLoss()
        binding.drawerLayout.closeDrawers()
    }

    /**
     * Unknown ids return false without touching the menu. Known ids swap the fragment and mark the
     * matching menu item checked, which requires the id to exist in the menu.
     */
    fun navigateTo(id: Int): Boolean {
        when (id) {
            R.id.nav_about -> displayFragment(AboutFragment())
            R.id.nav_home -> displayFragment(HomeFragment())
            R.id.nav_settings -> displayFragment(SettingsFragment())
            else -> return false
        }
        navigationView.menu.findItem(id).isChecked = true
        return true
    }

    /**
     * Tapping the item that is already checked only closes the drawer; it does not recreate that
     * fragment.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.isChecked) {
            binding.drawerLayout.closeDrawers()
            return true
        }
        return navigateTo(item.itemId)
    }

    /**
     * The state is stored before refreshDashboard so HomeFragment reads the new value. A snackbar
     * appears only when errorMessage is non-null.
     */
    fun updateVpnState(stage: ServiceState, errorMessage: String? = null) {
        DataStore.serviceState = stage
        refreshDashboard()
        if (errorMessage != null) {
            snackbar(getString(R.string.vpn_error, errorMessage)).show()
        }
    }

    /**
     * A serviceMode change forces a rebind through onServiceDied. Routing changes offer a reload
     * only while the service can be stopped.
     */
    override fun onPreferenceChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> onServiceDied()
            "bypassMode", "proxyApps", "individual" -> {
                if (DataStore.serviceState.canStop) {
                    snackbar(getString(R.string.need_reload))
                        .setAction(R.string.apply) { onRestartServiceClick(it) }
                        .show()
                }
            }
        }
    }

    private fun onRestartServiceClick(v: View) {
        SagerNet.reloadService()
    }

    /**
     * service.getState() is used as an index into ServiceState.values(); if the remote call fails,
     * the state falls back to Idle.
     */
    override fun onServiceReady(service: IService) {
        val currentState = try {
            ServiceState.values()[service.getState()]
        } catch (e: RemoteException) {
            ServiceState.Idle
        }
        updateVpnState(currentState)
    }

    override fun onDisconnected() {
        updateVpnState(ServiceState.Idle)
    }

    /**
     * Unbinds and then binds again, giving a fresh connection and a new onServiceReady.
     */
    override fun onServiceDied() {
        serviceConnection.unbindService(this)
        serviceConnection.bindService(this, this)
    }

    /**
     * An empty message becomes null, so updateVpnState shows no error snackbar for it.
     */
    override fun onStateChanged(state: StatusCode, profileName: String, msg: String) = stateChanged(state, profileName, msg.ifEmpty { null })

    /**
     * Every state updates the stored state. Connected and Stopped also close the connecting
     * dialog. Connected additionally reports the selected proxy's type code, which is null when no
     * row matches DataStore.selectedProxy.
     */
    fun stateChanged(state: ServiceState, profileName: String?, msg: String?) {
        when (state) {
            ServiceState.Connected -> {
                dismissLoadingDialog()
                updateVpnState(state, msg)
                val profileType = SagerDatabase
                    .proxyDao().getById(DataStore.selectedProxy)?.typeCode()
                ConnectionReporter.reportConnected(profileType)
            }

            ServiceState.Stopped -> {
                dismissLoadingDialog()
                updateVpnState(state, msg)
            }

            else -> {
                updateVpnState(state, msg)
            }
        }
    }

    /**
     * Switches both selectedProxy and currentProfile to id. It then posts updates for the old and
     * the new id, so both entries redraw off the main thread.
     */
    override fun onElapsed(id: Long) {
        val old = DataStore.selectedProxy
        DataStore.selectedProxy = id
        DataStore.currentProfile = id
        runInBackground {
            ProfileNotifier.postUpdate(old, true)
            ProfileNotifier.postUpdate(id, true)
        }
    }

    /**
     * Traffic statistics are forwarded to ProfileNotifier on a background coroutine.
     */
    override fun onTraffic(stats: TrafficData) {
        runInBackground {
            ProfileNotifier.postTraffic(stats)
        }
    }

    override fun onSpeed(stats: SpeedDisplayData) {}

    override fun onPluginEvent(profileName: String, pluginName: String) {}

    // ==================== Ad & Navigation Logic ====================

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // DPAD_LEFT gives super the first chance. Otherwise non-premium users have the key
        // consumed with no drawer, and premium users get the drawer opened and focused. DPAD_RIGHT
        // closes an open drawer. Other keys go to super and then to the current BaseFragment.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (super.onKeyDown(keyCode, event)) return true
                if (!SubscriptionManager.instance.isPremium()) return true
                binding.drawerLayout.open()
                navigationView.requestFocus()
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (binding.drawerLayout.isOpen) {
                    binding.drawerLayout.close()
                    return true
                }
            }
        }
        if (super.onKeyDown(keyCode, event)) return true
        // While the drawer is open, keys are not passed to the fragment.
        if (binding.drawerLayout.isOpen) return false
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_holder) as? BaseFragment
        return fragment != null && fragment.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        try {
            super.onResume()
            // The app-open ad is considered only for expired subscriptions, and only when no
            // interstitial wait or connection job is running, so the two ads don't overlap.
            if (SubscriptionManager.instance.isExpired() && !adPending) {
                val job = connectionJob
                val isActive = job?.isActive == true
                if (!isActive) {
                    val overlayAd = AppOpenAdManager.getInstance()
                    // The app-open ad is reloaded only when it is not ready or its last load
                    // failed.
                    if (!overlayAd.isSplashReady || overlayAd.isLoadFailed) {
                        overlayAd.loadAdIfNeeded(this)
                    }
                    // Posting with a 20 ms delay lets onResume finish before showAd runs.
                    binding.root.postDelayed({ showAdOnResume(overlayAd) }, 20)
                }
            }
        } catch (e: Exception) {
            // Ad errors on resume are ignored.
        }
        // This check sits outside the try, so it runs for premium users even if the ad code threw.
        if (SubscriptionManager.instance.isPremium()) {
            checkClockAccuracy()
        }
    }

    private fun showAdOnResume(overlayAd: AppOpenAdManager) {
        overlayAd.showAd(this)
    }

    override fun onStart() {
        // The interval is set before super.onStart; onStop sets a different value.
        serviceConnection.setIntervalMs(2)
        super.onStart()
    }

    override fun onStop() {
        // Cancelling while the ad is pending makes the job's finally block skip startVpnFlow, so
        // no permission prompt is launched while the activity is in the background.
        if (adPending) {
            connectionJob?.cancel()
        }
        serviceConnection.setIntervalMs(3)
        super.onStop()
    }

    override fun onDestroy() {
        // Releases what onCreate registered, then cancels any running connection job so it can't
        // touch the destroyed activity.
        super.onDestroy()
        bootDialog?.dismiss()
        bootDialog = null
        ProfileEvents.setListener(null)
        DataStore.configurationStore.unregisterChangeListener(this)
        serviceConnection.unbindService(this)

        connectionJob?.cancel()
        connectionJob = null
    }

    // ==================== Connection Flow ====================

    fun toggleService() {
        // A state that can be stopped means the service is running, so the toggle stops it.
        // Otherwise connecting always goes through the ad wait first.
        if (DataStore.serviceState.canStop) {
            SagerNet.stopService()
        } else {
            showInterstitialAd()
        }
    }

    private fun showInterstitialAd() {
        // Both guards stop repeated taps from starting a second ad wait or a second connection.
        if (adPending) return
        val job = connectionJob
        if (job != null && job.isActive) return

        // The dialog's cancel button reads adPending, so cancelling now cancels the job rather
        // than stopping the service.
        showConnectingDialog()
        adPending = true
        connectionJob?.cancel()
        connectionJob = lifecycleScope.launch {
            // Cancellation skips the connection; any other outcome still connects.
            var shouldConnect = true
            try {
                val adManager = InterstitialAdManager.getInstance()
                adManager.setActivity(this@MainActivity)
                adManager.load(AdManager.AdPosition.INTERSTITIAL_MAIN)
                // For example, maxAdWaitingSecond = 5 gives 5000 ms. With 500 ms between checks,
                // that is about ten polls, and the ad is reloaded after each one that reports a
                // failure.
                val timeoutMs = AdConfigSync.getConfig().maxAdWaitingSecond * 1000L
                // When the time runs out, withTimeoutOrNull returns null quietly; the isLoaded
                // check below decides what happens next.
                withTimeoutOrNull(timeoutMs) {
                    while (!adManager.isLoaded(AdManager.AdPosition.INTERSTITIAL_MAIN)) {
                        if (adManager.isFailed(AdManager.AdPosition.INTERSTITIAL_MAIN)) {
                            adManager.load(AdManager.AdPosition.INTERSTITIAL_MAIN)
                        }
                        delay(500)
                    }
                }
                // When the ad is ready, the connecting dialog is closed and the ad is shown. The
                // code then waits 3500 ms before the finally block starts the VPN flow.
                if (adManager.isLoaded(AdManager.AdPosition.INTERSTITIAL_MAIN)) {
                    adPending = false
                    dismissLoadingDialog()
                    adManager.showAd(this@MainActivity, AdManager.AdPosition.INTERSTITIAL_MAIN)
                    delay(3500)
                }
            } catch (e: CancellationException) {
                shouldConnect = false
                throw e
            } catch (e: Exception) {
                // Ad errors are ignored; the connection proceeds.
            } finally {
                // Runs after success, timeout and ordinary errors alike. startVpnFlow therefore
                // follows every outcome except cancellation.
                adPending = false
                if (shouldConnect) {
                    startVpnFlow()
                }
            }
        }
    }

    private fun startVpnFlow() {
        // Shows the connecting dialog again, because a shown ad has already dismissed the earlier
        // one.
        showConnectingDialog()
        // With a selected proxy id above zero, the permission request starts at once. Otherwise
        // autoSelectProfile runs first on IO. If it finds nothing, the request still launches with
        // the selection unchanged.
        if (DataStore.selectedProxy > 0L) {
            vpnPermissionLauncher.launch(null)
        } else {
            lifecycleScope.launch {
                autoSelectProfile()
                vpnPermissionLauncher.launch(null)
            }
        }
    }

    private fun showConnectingDialog() {
        // The dialog shown during the ad wait is replaced, not left on screen.
        dismissLoadingDialog()
        // An indeterminate ProgressBar is used as the dialog's content view, beneath the message.
        val container = ProgressBar(this)
        container.isIndeterminate = true
        loadingDialog = MaterialAlertDialogBuilder(this)
            .setMessage(R.string.connecting)
            .setView(container)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                onConnectCancel()
            }
            .show()
    }

    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * During the ad wait, this cancels the job, whose finally block then skips connecting.
     * Afterwards it stops the service. The button press itself closes the dialog, so only the
     * field is cleared.
     */
    private fun onConnectCancel() {
        if (adPending) {
            connectionJob?.cancel()
            adPending = false
        } else {
            SagerNet.stopService()
        }
        loadingDialog = null
    }

    private fun onVpnPermissionResult(denied: Boolean) {
        // Only a denial produces feedback; a grant shows nothing here.
        if (denied) {
            snackbarRes(R.string.vpn_permission_denied).show()
        }
    }

    private fun checkClockAccuracy() {
        // The dialog appears only when the policy allows the check and TimeSync reports the clock
        // as inaccurate. It can't be cancelled; its only button ends the process.
        if (TimeCheckPolicy.isDateCheckEligible() && !TimeSync.isAccurate()) {
            AlertDialog.Builder(this)
                .setMessage(R.string.time_inaccurate_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.time_inaccurate_quit) { _, _ -> exitApp() }
                .show()
        }
    }

    private fun exitApp() {
        // exitProcess ends the whole process, not only this activity.
        exitProcess(0)
    }

    // ==================== Auto-Select Logic ====================

    // Picks a profile of the selected group: the remembered server first, then the first
    // one that passes the test, else a random one.
    private suspend fun autoSelectProfile() = withContext(Dispatchers.IO) {
        // Only profiles whose config status() is 0 are candidates. An empty result returns without
        // changing the selection.
        val groupId = DataStore.selectedGroup
        val profiles = SagerDatabase.proxyDao()
            .getByGroup(groupId).filter {
                it.config().status() == 0
            }
        if (profiles.isEmpty()) return@withContext

        // One tester is shared by all attempts. Any exception from test counts as a failure and
        // moves on to the next profile.
        val tester = UrlTester()

        // Profiles whose server address matches lastServer are tried first, in ascending
        // userOrder, and the first one that passes is selected.
        val serverId = DataStore.lastServer
        if (!serverId.isNullOrEmpty()) {
            val savedProfiles = profiles.filter { it.serverAddress() == serverId }
            for (profile in savedProfiles.sortedWith(ProxyEntityComparator())) {
                try {
                    tester.test(profile)
                    DataStore.selectedProxy = profile.proxyId()
                    DataStore.lastServer = profile.serverAddress()
                    return@withContext
                } catch (e: Exception) {
                }
            }
        }

        var anyAvailable = false

        // The second pass tries every candidate in ascending userOrder and stops at the first that
        // passes, storing its id and server address.
        for (p in profiles.sortedWith(ProxyEntitySortComparator())) {
            try {
                tester.test(p)
                DataStore.selectedProxy = p.proxyId()
                DataStore.lastServer = p.serverAddress()
                anyAvailable = true
                break
            } catch (e: Exception) {
            }
        }

        // When no test passes, a random candidate is still stored, so the permission launch that
        // follows has a selection.
        if (!anyAvailable && profiles.isNotEmpty()) {
            val random = profiles.random()
            DataStore.selectedProxy = random.proxyId()
            DataStore.lastServer = random.serverAddress()
        }
    }

    /**
     * Only a visible HomeFragment is refreshed. runOnUiThread runs at once on the main thread and
     * posts from any other thread.
     */
    fun refreshDashboard() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_holder)
        if (fragment is HomeFragment) {
            runOnUiThread { reloadFragmentProfile(fragment) }
        }
    }

    private fun reloadFragmentProfile(fragment: HomeFragment) {
        fragment.applyConnectionState(DataStore.serviceState)
    }

    // ==================== Helper Dialogs ====================

    private fun showLinkMessage(rawMessage: String) {
        // Returns without showing anything when the message is empty.
        if (rawMessage.isEmpty()) return

        // "!!!" in the message marks a line break.
        val msgText = rawMessage.replace("!!!", "\n")
        val textView = TextView(this).apply {
            text = msgText
            textSize = 18f
            setTextColor(ContextCompat.getColor(this@MainActivity, android.R.color.holo_red_light))
            // 17 dp is converted to pixels; at density 2.0 that is 34 px, applied to all four
            // sides.
            val horizontalPadding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 17f, resources.displayMetrics
            ).toInt()
            setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding)
        }
        // Linkify turns web URLs into spans, and LinkMovementMethod makes them respond to taps
        // inside the dialog.
        Linkify.addLinks(textView, Linkify.WEB_URLS)
        textView.movementMethod = LinkMovementMethod.getInstance()

        MaterialAlertDialogBuilder(this)
            .setView(textView)
            .setPositiveButton(android.R.string.ok, null)
            .setIcon(R.drawable.ic_baseline_info_24)
            .setTitle(R.string.message_alert)
            .setCancelable(false)
            .show()
    }

    // ==================== ProxyEntity Comparators ====================

    class ProxyEntityComparator : Comparator<ProxyEntity> {
        /**
         * Orders profiles by ascending userOrder; used for the remembered-server pass.
         */
        override fun compare(o1: ProxyEntity, o2: ProxyEntity): Int {
            return compareValues(o1.userOrder(), o2.userOrder())
        }
    }

    class ProxyEntitySortComparator : Comparator<ProxyEntity> {
        /**
         * Also orders by ascending userOrder; used for the pass over all candidates.
         */
        override fun compare(o1: ProxyEntity, o2: ProxyEntity): Int {
            return compareValues(o1.userOrder(), o2.userOrder())
        }
    }
}
