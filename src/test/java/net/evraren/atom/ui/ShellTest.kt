/*
 * Drives the activity shell: the boot screens and their buttons, a degraded boot from a saved
 * config, connecting after the interstitial and the VPN permission, the drawer and keys, a service
 * mode change and the app-open ad on resume. Boot tests run their own config server, answering 404
 * or holding replies on latches to observe each step; the rest start from bootReady(). State
 * shared across the app lives in DataStore, SagerDatabase, the SubscriptionManager singleton and
 * ShadowVpnService's prepare result, and tests set these directly. Tests advance with idle() or
 * wait on app.settle conditions.
 */
package net.evraren.atom.ui

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.apex.adx.StandIn
import com.dushikeji.zhongnongsj.yann.R
import com.misadex.AboutFragment
import com.misadex.BootState
import com.misadex.HomeFragment
import com.misadex.ServiceState
import com.misadex.SettingsFragment
import com.misadex.SubscriptionManager
import com.misadex.TestSupport
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.evraren.atom.SagerNet
import net.evraren.atom.ads.AppOpenAdManager
import net.evraren.atom.ads.InterstitialAdManager
import net.evraren.atom.ads.RewardAdManager
import net.evraren.atom.bg.ServiceCore
import net.evraren.atom.database.SagerDatabase
import net.evraren.atom.database.AdConfig
import net.evraren.atom.database.DataStore
import net.evraren.atom.database.ProxyEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ShellTest : AppTest() {

    private fun state() = SubscriptionManager.instance.getStateFlow().value
    /**
     * The cast needs the latest dialog to be an appcompat AlertDialog, or it throws
     * ClassCastException.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun drawerLock() = main.binding.drawerLayout.getDrawerLockMode(GravityCompat.START)

    private fun bootReady() = AppDriver().also { app = it }.bootReady()

    @Test
    fun bootShowsEachStepThenHomeTheMessageAndTheClockWarning() {
        val timeSync = CountDownLatch(1)
        val config = CountDownLatch(1)
        var port = 0
        // The time_inaccurate_msg check below shows that this server's replies make the app warn
        // about the device clock.
        val server = TestSupport.lateClockServer {
            // The first request waits on timeSync; once that is released, later ones wait on
            // config, so each boot step can be held and inspected.
            if (timeSync.count > 0) timeSync.await(10, TimeUnit.SECONDS) else config.await(10, TimeUnit.SECONDS)
            200 to File("stubs/config-payload.txt").readText().replace("\${PORT}", "$port")
        }
        // port is read when the handler replies, so setting it after start still fills ${PORT}.
        port = server.localPort
        app = AppDriver(startServer = false)
        TestSupport.pointAt(port)
        val boot = main.binding.boot
        assertEquals(s(R.string.boot_initializing), boot.loadingText.text.toString())
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLock())

        timeSync.countDown()
        app!!.settle { state() == BootState.LoadingConfig }
        assertEquals(s(R.string.loading_remote_config), boot.loadingText.text.toString())
        assertEquals(View.VISIBLE, boot.root.visibility)

        config.countDown()
        // Ready with more than two windows; the clock warning and the welcome message are then
        // checked in them.
        app!!.settle { state() is BootState.Ready && app!!.windows().size > 2 }
        assertEquals(View.GONE, boot.root.visibility)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLock())
        assertTrue(fragment() is HomeFragment)
        assertEquals(s(R.string.time_inaccurate_msg), app!!.texts().first())
        assertTrue(app!!.texts(app!!.windows()[1]).joinToString().contains("Welcome to Atom VPN"))
        server.close()
    }

    @Test
    fun bootFailureShowsTheReasonAndRestartRetryQuitWork() {
        var status = 404
        var requests = 0
        // Counts each request and answers with the current status and no body (-1).
        val server = TestSupport.http { requests++; it.sendResponseHeaders(status, -1) }
        app = AppDriver(startServer = false)
        TestSupport.pointAt(server)
        app!!.settle { state() is BootState.Failed }
        val boot = main.binding.boot
        assertEquals(s(R.string.app_init_error_client), boot.errorText.text.toString())
        assertEquals(View.VISIBLE, boot.errorGroup.visibility)

        // Restart runs the whole boot (the clock check's request too); Retry only the failed step.
        boot.restartButton.performClick()
        // Each full boot makes two requests here: two from the first boot plus two from Restart
        // give 4, and Retry's single failed step makes 5.
        app!!.settle { requests == 4 && state() is BootState.Failed }
        boot.retryButton.performClick()
        app!!.settle { requests == 5 && state() is BootState.Failed }
        status = 200
        boot.quitButton.performClick()
        assertTrue(main.isFinishing)
        server.stop(0)
    }

    @Test
    fun aSavedConfigAsksThenRunsDegradedWithItsNotices() {
        val server = TestSupport.http { it.sendResponseHeaders(404, -1) }
        app = AppDriver(startServer = false)
        TestSupport.pointAt(server)
        // The config is saved before the activity is touched, so the boot finds it when the fetch
        // fails.
        DataStore.configurationStore.putString("c", AdConfig(bannerMainId = "saved").encode())
        main
        // With a saved config, the 404 boot ends in ActionRequired rather than Failed.
        app!!.settle(30000) { state() == BootState.ActionRequired }
        assertTrue(texts().contains(s(R.string.boot_action_required)))
        app!!.windows().last().findViewById<View>(R.id.ok_button).performClick()
        // OK continues with the saved config: Ready marked degraded, with both notices showing.
        app!!.settle { state() == BootState.Ready(degraded = true) && app!!.windows().size == 3 && fragment() is HomeFragment }
        assertTrue(texts().contains(s(R.string.boot_degraded_notice)))
        assertTrue(texts().contains(s(R.string.app_init_stale_config)))
        server.stop(0)
    }

    @Test
    fun connectWaitsForTheAdThenStartsTheAutoSelectedServerAndStops() {
        bootReady()
        // A null prepare result is how VpnService reports permission already granted, so no
        // permission request is made.
        ShadowVpnService.setPrepareResult(null)
        val button = main.findViewById<TextView>(R.id.vpnButton)
        // The interstitial preloaded at boot plays at once; connecting starts 3.5 s later.
        button.performClick()
        idle(100)
        // Ads play for 3000 ms: at 100 ms the interval check is still false, at 3600 ms it is
        // true.
        assertFalse(InterstitialAdManager.getInstance().isWithinInterval())
        idle(3500)
        assertTrue(InterstitialAdManager.getInstance().isWithinInterval())
        assertTrue(texts().contains(s(R.string.connecting)))
        app!!.settle { DataStore.serviceState == ServiceState.Connected }
        assertEquals("United States", SagerDatabase.proxyDao.getById(DataStore.selectedProxy)!!.name)
        app!!.settle { button.text == s(R.string.vpn_connected) }
        assertFalse(main.findViewById<View>(R.id.server_selection_card).isEnabled)
        assertFalse(texts().contains(s(R.string.connecting)))

        // A settings change that needs a reload offers it; Apply reloads the service.
        DataStore.configurationStore.putString("bypassMode", "1")
        app!!.settle { texts().contains(s(R.string.need_reload)) }
        main.findViewById<View>(R.id.snackbar_action).performClick()
        // peek reads the started service without removing it; its action is the reload one.
        assertEquals(ServiceCore.ACTION_RELOAD, shadowOf(SagerNet.application).peekNextStartedService().action)
        app!!.settle { DataStore.serviceState == ServiceState.Connected }

        button.performClick()
        app!!.settle { button.text == s(R.string.vpn_connect) }
        assertEquals(ServiceState.Stopped, DataStore.serviceState)
        assertTrue(main.findViewById<View>(R.id.server_selection_card).isEnabled)
    }

    @Test
    fun cancelDuringTheAdWaitConnectsNothingAndADeniedPermissionSaysSo() {
        // With every load failing there is no interstitial to play.
        StandIn.failLoads = true
        bootReady()
        main.findViewById<View>(R.id.vpnButton).performClick()
        idle(1000)
        // A second in, the ad-wait dialog is up; its negative button cancels the connect.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle(10000)
        // Drains the started services: any with an action other than ServiceCore.ACTION fails the
        // check, and none at all passes.
        assertTrue(generateSequence { shadowOf(SagerNet.application).nextStartedService }.all { it.action == ServiceCore.ACTION })

        // A non-null prepare result makes the app ask for VPN permission with this intent.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        main.findViewById<View>(R.id.vpnButton).performClick()
        idle(9000)
        // The dialog of the ad wait gives way to the connecting one; only one is on screen.
        assertEquals(1, texts().lines().count { it == s(R.string.connecting) })
        var request: Intent? = null
        app!!.settle {
            request = generateSequence { shadowOf(main).nextStartedActivityForResult }.map { it.intent }
                .firstOrNull { it.action == "android.net.vpn.PREPARE" }
            request != null
        }
        // Cancelling the request reports the denial and leaves the state Idle.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null)
        app!!.settle { texts().contains(s(R.string.vpn_permission_denied)) }
        assertEquals(ServiceState.Idle, DataStore.serviceState)

        // A service failure reaches the user as a snackbar.
        ShadowVpnService.setPrepareResult(null)
        DataStore.selectedProxy = SagerDatabase.proxyDao.insert(ProxyEntity(groupId = 9, status = 1, link = "http://127.0.0.1:1"))
        main.findViewById<View>(R.id.vpnButton).performClick()
        idle(9000)
        app!!.settle { texts().contains(s(R.string.vpn_error, s(R.string.no_profile))) }
    }

    @Test
    fun drawerNavigatesAndKeysAndBackFollowPremium() {
        bootReady()
        val menu = main.navigationView.menu
        assertTrue(main.onNavigationItemSelected(menu.findItem(R.id.nav_settings)))
        app!!.settle { fragment() is SettingsFragment }
        main.onNavigationItemSelected(menu.findItem(R.id.nav_about))
        app!!.settle { fragment() is AboutFragment }
        val about = fragment()
        assertTrue(texts().contains(s(R.string.version, "2.0.0")))
        main.onNavigationItemSelected(menu.findItem(R.id.nav_about))
        app!!.settle { true }
        assertTrue(about === fragment())

        val left = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
        // Without premium, DPAD_LEFT is consumed yet leaves the drawer shut, and back stays on
        // About.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left))
        assertFalse(main.binding.drawerLayout.isDrawerVisible(GravityCompat.START))
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(fragment() is AboutFragment)

        // With premium, back returns home, and the left and right keys open and close the drawer.
        SubscriptionManager.instance.premium = true
        main.onBackPressedDispatcher.onBackPressed()
        app!!.settle { fragment() is HomeFragment }
        main.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left)
        stepDrawer()
        assertTrue(main.binding.drawerLayout.isOpen)
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)))
        stepDrawer()
        assertFalse(main.binding.drawerLayout.isOpen)
    }

    /**
     * DrawerLayout.computeScroll advances its drag helper; 60 steps of 16 ms give the slide about
     * a second to finish.
     */
    private fun stepDrawer() = repeat(60) {
        main.binding.drawerLayout.computeScroll()
        idle(16)
    }

    @Test
    fun aServiceModeChangeRebindsToTheProxyService() {
        bootReady()
        DataStore.configurationStore.putString("serviceMode", "proxy")
        // In proxy mode the VPN permission is not asked, so a non-null prepare result must not
        // block connecting.
        ShadowVpnService.setPrepareResult(Intent("not asked in proxy mode"))
        DataStore.selectedProxy = SagerDatabase.proxyDao.getByGroup(DataStore.selectedGroup).first().id
        val button = main.findViewById<TextView>(R.id.vpnButton)
        button.performClick()
        idle(StandIn.PLAY_MS + 5000)
        app!!.settle { button.text == s(R.string.vpn_connected) }
    }

    @Test
    fun theAppOpenAdShowsOnResumeForUsersWithoutPremium() {
        bootReady()
        // The splash ad must have loaded before the resume can show it.
        app!!.settle { AppOpenAdManager.getInstance().isSplashReady }
        // Pause then resume is what brings the app-open ad up for a user without premium.
        app!!.controller.pause().resume()
        idle(50)
        // The ad's text is the app title followed by " · Ad".
        assertTrue(texts(), texts().contains("Atom VPN · Ad"))
        idle(StandIn.PLAY_MS)
        assertFalse(texts().contains("Atom VPN · Ad"))
    }
}
