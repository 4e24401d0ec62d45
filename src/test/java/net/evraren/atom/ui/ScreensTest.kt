/*
 * Drives the home, server list and settings screens and checks what they show: flag and lock
 * icons, banners, row texts, load bars, the boost dialog and its countdowns. Most tests begin from
 * AppDriver().bootReady(). The refresh test serves the config itself and holds its 200 reply on a
 * latch to catch the spinner. List rows are read from the RecyclerView in the bottom sheet tagged
 * "server_selection", and texts are compared with string resources formatted through s().
 * DataStore fields are set directly to move the boost timers and limits.
 */
package net.evraren.atom.ui

import android.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.apex.adx.StandIn
import com.dushikeji.zhongnongsj.yann.R
import com.misadex.BootState
import com.misadex.HomeFragment
import com.misadex.ProxyAccess
import com.misadex.ServerSelectionDialog
import com.misadex.ServiceState
import com.misadex.SettingsFragment
import com.misadex.SubscriptionManager
import com.misadex.TestSupport
import com.misadex.TestSupport.reply
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.evraren.atom.database.AdConfig
import net.evraren.atom.database.DataStore
import net.evraren.atom.database.SagerDatabase
import com.misadex.AdConfigSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ScreensTest : AppTest() {

    private fun <T : View> view(id: Int) = main.findViewById<T>(id)
    private fun flag() = view<ImageView>(R.id.server_flag)
    /**
     * The resource id Robolectric recorded for the drawable, so icons are compared by their
     * R.drawable ids.
     */
    private fun drawableOf(image: ImageView) = shadowOf(image.drawable).createdFromResId
    /**
     * Null while the server list is closed, which lets later waits see the sheet go away.
     */
    private fun sheet() = main.supportFragmentManager.findFragmentByTag("server_selection") as ServerSelectionDialog?
    private fun rows(): RecyclerView = sheet()!!.requireView().findViewById(R.id.recycler_view)
    /**
     * Searches only rows the RecyclerView has laid out; a name with no such row makes first()
     * throw NoSuchElementException.
     */
    private fun row(name: String) = (0 until rows().childCount).map { rows().getChildAt(it) }
        .first { app!!.texts(it).contains(name) }

    private fun openList() {
        view<View>(R.id.server_selection_card).performClick()
        // sheet()?.view is checked first because rows() needs that view; every test here expects
        // four servers listed.
        app!!.settle { sheet()?.view != null && rows().childCount == 4 }
    }

    /** The boost dialog's positive button, then the reward ad to its end. */
    private fun watchAd() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The 500 ms beyond PLAY_MS leaves room for the callbacks posted as the ad ends.
        idle(StandIn.PLAY_MS + 500)
    }

    @Test
    fun homeShowsTheFlagIndicatorAndBannerAndTheListSelectsAndTestsServers() {
        app = AppDriver().bootReady()
        assertEquals(R.drawable.logo, drawableOf(flag()))
        // A shown banner reads "Ad · " plus its unit id, so this text means the main banner
        // loaded.
        app!!.settle { view<View>(R.id.smart_proxy_indicator).visibility == View.VISIBLE && texts().contains("Ad · banner-main") }
        // A view made again for the same fragment loads its banner again.
        val home = fragment()!!
        main.supportFragmentManager.beginTransaction().detach(home).commitNow()
        main.supportFragmentManager.beginTransaction().attach(home).commitNow()
        app!!.settle { texts().contains("Ad · banner-main") }
        view<View>(R.id.smart_proxy_indicator).performClick()
        app!!.settle { fragment() is SettingsFragment }
        main.navigateTo(R.id.nav_home)
        app!!.settle { fragment() is HomeFragment }

        openList()
        val sheetView = sheet()!!.dialog!!.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        // The sheet takes three quarters of the screen height, e.g. 600 px of 800, truncated by
        // toInt().
        assertEquals((main.resources.displayMetrics.heightPixels * 0.75).toInt(), sheetView.layoutParams.height)
        app!!.settle { !texts().contains(s(R.string.connection_test_testing)) }
        val us = app!!.texts(row("United States"))
        assertEquals(listOf("United States", "US1.aab", "0ms"), us)
        assertEquals(listOf("Germany", "DE1.aad", s(R.string.connection_test_timeout)), app!!.texts(row("Germany")))
        val load = row("United States").findViewById<ProgressBar>(R.id.load_indicator)
        // Load is drawn as a bar: United States shows progress 1 in the low colour, Singapore 4.
        assertEquals(1, load.progress)
        assertEquals(main.getColor(R.color.load_indicator_low), load.progressTintList!!.defaultColor)
        assertEquals(4, row("Singapore").findViewById<ProgressBar>(R.id.load_indicator).progress)
        val lock = row("Japan").findViewById<ImageView>(R.id.lock_status_icon)
        // Japan, a premium server, carries the lock; the free United States row hides it.
        assertEquals(R.drawable.ic_lock, drawableOf(lock))
        assertEquals(View.GONE, row("United States").findViewById<View>(R.id.lock_status_icon).visibility)
        assertEquals(3, SagerDatabase.proxyDao.getByGroup(DataStore.selectedGroup).count { it.testStatus == 1 })

        // A free server is taken at once.
        row("United States").performClick()
        app!!.settle { sheet() == null && drawableOf(flag()) == R.drawable.flag_us }
        openList()
        assertTrue(row("United States").isSelected)
        assertFalse(row("Japan").isSelected)

        // A premium server needs a boost first: the reward ad grants it and the server is taken.
        row("Japan").performClick()
        assertTrue(texts().contains(s(R.string.boost_required_watch_ad, 60)))
        watchAd()
        app!!.settle { sheet() == null && drawableOf(flag()) == R.drawable.flag_jp }
        assertTrue(ProxyAccess.isUnlocked)

        // While connected the card can't be used.
        main.updateVpnState(ServiceState.Connected)
        assertFalse(view<View>(R.id.server_selection_card).isEnabled)
        assertEquals(0.5f, view<View>(R.id.server_selection_card).alpha)
        assertEquals(s(R.string.vpn_connected), app!!.texts(view(R.id.vpnButton)).single())
        main.updateVpnState(ServiceState.Idle)
    }

    @Test
    fun theListRefreshesAnOldConfigWithASpinner() {
        // A 404 fails the boot's config fetch; with the config saved below, the boot asks instead
        // of failing.
        var status = 404
        // Holds each 200 reply for up to 10 s so the spinner is seen while the refresh waits.
        val hold = CountDownLatch(1)
        var port = 0
        val server = TestSupport.http {
            if (status == 200) hold.await(10, TimeUnit.SECONDS)
            // port is read when a reply is made, after it has been set from the started server.
            it.reply(status, File("stubs/config-payload.txt").readText().replace("\${PORT}", "$port"))
        }
        port = server.address.port
        // startServer = false leaves the config server to this test; pointAt aims the app at it.
        app = AppDriver(startServer = false)
        TestSupport.pointAt(server)
        DataStore.configurationStore.putString("c", AdConfig(bannerMainId = "saved").encode())
        app!!.settle { texts().contains(s(R.string.boot_action_required)) }
        app!!.windows().last().findViewById<View>(R.id.ok_button).performClick()
        app!!.settle { fragment() is HomeFragment }

        status = 200
        view<View>(R.id.server_selection_card).performClick()
        app!!.settle { sheet()?.view?.findViewById<View>(R.id.refresh_progress)?.visibility == View.VISIBLE }
        hold.countDown()
        app!!.settle { rows().childCount == 4 }
        assertEquals(View.GONE, sheet()!!.requireView().findViewById<View>(R.id.refresh_progress).visibility)
        server.stop(0)
    }

    @Test
    fun settingsSwitchesTheProxyModeAndBoostsWithItsStates() {
        app = AppDriver().bootReady()
        main.navigateTo(R.id.nav_settings)
        app!!.settle { fragment() is SettingsFragment && texts().contains("Ad · banner-settings") }
        assertTrue(texts().contains(s(R.string.proxy_type_global)))
        view<View>(R.id.proxy_mode_card).performClick()
        // The switch is reported as one text: the switch message followed by the smart mode name.
        app!!.settle { texts().contains(s(R.string.proxy_type_switch) + s(R.string.proxy_type_smart)) }
        assertEquals(View.VISIBLE, view<View>(R.id.smart_proxy_icon).visibility)
        assertEquals(1, SagerDatabase.proxyDao.getChainByType().size)
        // Marked connected, the mode card refuses and asks to disconnect first.
        DataStore.setStatus(ServiceState.Connected)
        view<View>(R.id.proxy_mode_card).performClick()
        app!!.settle { texts().contains(s(R.string.vpn_disconnect_first)) }
        assertEquals(1, SagerDatabase.proxyDao.getChainByType().size)
        DataStore.setStatus(ServiceState.Idle)

        assertEquals(s(R.string.boost_btn), app!!.texts(view(R.id.boost_button)).single())
        view<View>(R.id.boost_card).performClick()
        assertTrue(texts().contains(s(R.string.boost_message, 60)))
        watchAd()
        idle(1000)
        assertEquals(s(R.string.boost_btn_valid), app!!.texts(view(R.id.boost_button)).single())
        // The countdown may read 01:00 or 00:59, depending on whether the idled second was counted
        // yet.
        assertTrue(texts().contains(Regex("\\(00:59\\)|\\(01:00\\)")))
        assertTrue(texts().contains(s(R.string.boost_cooldown_format, 60)))
        // Moving the reward 5000 ms into the past shortens the cooldown: 60 − 5 reads 55 after the
        // next one-second tick.
        DataStore.lastRewardTime -= 5000
        idle(1000)
        assertTrue(texts().contains(s(R.string.boost_cooldown_format, 55)))
        view<View>(R.id.boost_card).performClick()
        app!!.settle { texts().contains(s(R.string.boost_cooldown_wait, 55)) }

        // A zero reward time ends the cooldown, and a daily count of 12 turns the button to used
        // up; a tap then reports the daily limit.
        DataStore.lastRewardTime = 0L
        DataStore.dailyCount = 12
        idle(1000)
        assertEquals(s(R.string.boost_btn_used_up), app!!.texts(view(R.id.boost_button)).single())
        view<View>(R.id.boost_card).performClick()
        app!!.settle { texts().contains(s(R.string.boost_daily_limit_reached)) }

        // A default AdConfig, saved and loaded through AdConfigSync.loadSaved(), turns the boost
        // off.
        DataStore.configurationStore.putString("c", AdConfig().encode())
        AdConfigSync.loadSaved()
        view<View>(R.id.boost_card).performClick()
        app!!.settle { texts().contains(s(R.string.boost_temporarily_disabled)) }
    }

    @Test
    fun aFailedRewardAdExplainsAndStillGrantsWhenTheConfigSaysSo() {
        app = AppDriver().bootReady()
        main.navigateTo(R.id.nav_settings)
        app!!.settle { fragment() is SettingsFragment }
        // Every ad load now reports an error; AppTest.close() sets this back.
        StandIn.failLoads = true
        view<View>(R.id.boost_card).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(1000)
        assertTrue(texts().contains(s(R.string.ad_loading)))
        // Ten seconds on, the failure text and its suggestion replace the loading notice.
        idle(10000)
        app!!.settle { texts().contains(s(R.string.ad_failed)) }
        assertTrue(texts().contains(s(R.string.ad_error_generic_suggestion)))
        assertFalse(texts().contains(s(R.string.ad_loading)))
        // Despite the failed ad, the boost is granted and counted once: the end time lies ahead
        // and dailyCount is 1.
        assertTrue(DataStore.boostEndTime > System.currentTimeMillis())
        assertEquals(1, DataStore.dailyCount)
    }
}
