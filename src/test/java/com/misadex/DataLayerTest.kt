/*
 * Exercises the data layer under Robolectric against local HTTP servers from TestSupport. It
 * covers config refresh and its failure reasons, retried fetches, HTTP link parsing, AdConfig
 * round trips, latency probes, the boot states, settings aliases, DAO queries, device info and
 * traffic counting. The tests share DataStore, the database and singletons such as
 * SubscriptionManager.instance, and TestSupport.pointAt aims the code at each server before use.
 */
package com.misadex

import com.misadex.TestSupport.awaitMain
import com.misadex.TestSupport.reply
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import libcore.BoxInstance
import net.evraren.atom.SagerNet
import net.evraren.atom.database.AdConfig
import net.evraren.atom.database.AppPrefs
import net.evraren.atom.database.DataStore
import net.evraren.atom.database.ProfileManager
import net.evraren.atom.database.ProxyEntity
import net.evraren.atom.database.ProxySettings
import net.evraren.atom.database.SagerDatabase
import net.evraren.atom.database.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    @Test
    fun refreshSavesTheConfigAndReplacesTheGroupsServersKeepingListedRows() = runBlocking {
        // The first line is the config and each later line a server; the second link has no port,
        // which is why its row reads port 80.
        val first = """{"a":"b1","c":"app","f":"hi","m":30}
            |{"link":"http://10.0.0.1:8080#One","country":"us","level":0,"load":1,"code":"US1","id":7,"status":0}
            |{"link":"http://10.0.0.2#Two","country":"jp","level":2,"load":3,"code":"JP1","id":8,"status":0}""".trimMargin()
        var payload = first
        val server = TestSupport.http { it.reply(200, payload) }
        TestSupport.pointAt(server)
        // Nothing has been fetched yet, so even a 15-minute window counts as expired.
        assertTrue(AdConfigSync.isExpired(900_000L))

        assertTrue(AdConfigSync.refresh() is AdConfigSync.Result.Success)
        assertEquals("b1", AdConfigSync.configFlow.value!!.bannerMainId)
        assertEquals(30, AdConfigSync.getConfig().boostPackDurationMinute)
        assertFalse(AdConfigSync.isExpired(900_000L))
        val rows = SagerDatabase.proxyDao.getByGroup(ProxySettings.selectedGroupId)
        assertEquals(listOf("One", "Two"), rows.map { it.displayName() })
        assertEquals(80, rows[1].loadBean().serverPort)
        assertEquals(2, rows[1].premiumLevel)

        // The first row gets a test result and becomes the selected server, so the next refresh
        // must keep this row and its latency.
        val kept = rows[0].apply { testStatus = 1; testLatency = 42 }
        ProfileManager.updateProfile(kept)
        DataStore.selectedProxy = kept.id
        // The new payload changes the banner id and lists only server One, so Two must go while
        // One keeps its id.
        payload = first.lines().let { listOf(it[0].replace("b1", "b2"), it[1]) }.joinToString("\n")
        assertTrue(AdConfigSync.refresh() is AdConfigSync.Result.Success)
        val after = SagerDatabase.proxyDao().getByGroup(DataStore.selectedGroup)
        assertEquals(listOf(kept.id), after.map { it.id })
        assertEquals(42, SagerDatabase.proxyDao.getById(DataStore.selectedProxy)!!.testLatency)

        // The saved config is what the next start loads.
        AdConfigSync.loadSaved()
        assertEquals("b2", AdConfigSync.config.bannerMainId)
        server.stop(0)
    }

    @Test
    fun refreshFailuresMapToTheirReasons() = runBlocking {
        var requests = 0
        val server = TestSupport.http { requests++; it.reply(404) }
        TestSupport.pointAt(server)
        val result = AdConfigSync.refresh()
        // A 404 maps to CLIENT after a single request, so client errors are not retried.
        assertEquals(InitErrorReason.CLIENT, (result as AdConfigSync.Result.Failure).reason)
        assertEquals(1, requests)
        server.stop(0)

        // A 200 reply with an unparsable body fails as UNKNOWN and leaves configFlow empty.
        val bad = TestSupport.http { it.reply(200, "not a config") }
        TestSupport.pointAt(bad)
        assertEquals(InitErrorReason.UNKNOWN, (AdConfigSync.refresh() as AdConfigSync.Result.Failure).reason)
        assertNull(AdConfigSync.configFlow.value)
        bad.stop(0)
    }

    @Test
    fun fetchRetriesServerErrorsAndWrapsConnectionFailures() = runBlocking {
        var requests = 0
        // The first two requests get 503, so with maxRetries 3 the third attempt returns "ok";
        // initialDelayMs 1 keeps the waits short.
        val server = TestSupport.http { requests++; it.reply(if (requests < 3) 503 else 200, "ok") }
        TestSupport.pointAt(server)
        assertEquals("ok", LatencyProbe.fetchWithRetry(maxRetries = 3, initialDelayMs = 1))
        // After the reset the next reply is a 503 again, and with maxRetries 1 it reaches the
        // caller as ServerErrorException carrying the code.
        requests = 0
        try {
            LatencyProbe.fetchWithRetry(maxRetries = 1, initialDelayMs = 1)
            fail()
        } catch (e: ServerErrorException) {
            assertEquals(503, e.code)
        }
        // With the server stopped the connection itself fails, which surfaces as
        // ConnectionFailedException.
        server.stop(0)
        try {
            LatencyProbe.fetchWithRetry(maxRetries = 1, initialDelayMs = 1)
            fail()
        } catch (e: ConnectionFailedException) {
        }
    }

    @Test
    fun httpLinksParseWithDefaultPortsAndRefuseAPath() {
        // The https scheme gives port 443 and isHttps true; user info, the sni query parameter and
        // the fragment fill the other fields.
        val bean = parseHttpProxy("https://user:pw@example.org?sni=a.example#Name")
        assertEquals(listOf("example.org", "443", "user", "pw", "a.example", "Name", "true"),
            with(bean) { listOf(serverAddress, "$serverPort", username, password, sni, name, "$isHttps") })
        assertEquals(80, parseHttpProxy("http://example.org").serverPort)
        // A path or a non-HTTP scheme is refused with IllegalStateException.
        for (link in listOf("http://example.org/path", "socks5://example.org")) {
            try {
                parseHttpProxy(link)
                fail(link)
            } catch (e: IllegalStateException) {
            }
        }
    }

    @Test
    fun adConfigRoundTripsAndRejectsBadPayloads() {
        // Encoding and parsing again must give an equal object; malformed JSON and blank text
        // parse to null.
        val config = AdConfig(bannerMainId = "x", maxAdWaitingSecond = 5, rewardIfFullBoostFailed = true)
        assertEquals(config, AdConfig.parse(config.encode()!!))
        assertNull(AdConfig.parse("{broken"))
        assertNull(AdConfig.parse(" "))
    }

    @Test
    fun latencyProbesMeasureOpenPortsAndFailClosedOnes() = runBlocking {
        // The config server also serves as an open port, and both probes must report under 10000
        // ms.
        val proxy = TestSupport.configServer()
        val open = ProxyEntity(link = "http://127.0.0.1:${proxy.address.port}#Open")
        TestSupport.pointAt(proxy)
        assertTrue(UrlTester().test(open) < 10000)
        assertTrue(UrlTester().testUrl(open) < 10000)

        // Binding port 0 and closing the socket leaves a port that nothing listens on.
        val closedPort = ServerSocket(0).use { it.localPort }
        val closed = ProxyEntity(link = "http://127.0.0.1:$closedPort#Closed")
        try {
            UrlTester().test(closed)
            fail()
        } catch (e: Exception) {
            assertTrue(e.message!!.contains("TCP"))
        }
        // For a closed port, test throws with a message naming TCP, while testUrl returns 10000
        // instead of throwing.
        assertEquals(10000, UrlTester().testUrl(closed))

        // A 407 Proxy Authentication Required reply makes testUrl throw TestFailedException rather
        // than return a value.
        val refusing = TestSupport.http { it.reply(407) }
        try {
            UrlTester().testUrl(ProxyEntity(link = "http://127.0.0.1:${refusing.address.port}"))
            fail()
        } catch (e: ProbeErrors.TestFailedException) {
        }
        refusing.stop(0)
        proxy.stop(0)
    }

    /**
     * Waits through TestSupport.awaitMain until the state flow's current value satisfies expected.
     */
    private fun bootTo(manager: SubscriptionManager, expected: (BootState) -> Boolean) =
        awaitMain { expected(manager.getStateFlow().value) }

    @Test
    fun bootWalksToReadyAndShowsTheMessageOnce() {
        val seen = mutableListOf<BootState>()
        val server = TestSupport.configServer()
        TestSupport.pointAt(server)
        val manager = SubscriptionManager.instance
        // Collection starts before the first onTrialCheck; exactly three states are expected, so
        // the second call must not restart the boot.
        val job = runMain { manager.getStateFlow().collect { seen += it } }
        manager.onTrialCheck()
        manager.onTrialCheck()
        bootTo(manager) { it is BootState.Ready }
        job.cancel()
        assertEquals(listOf(BootState.Initializing, BootState.LoadingConfig, BootState.Ready(false)), seen)
        assertTrue(manager.getErrorMessageOnce().startsWith("Welcome"))
        // getErrorMessageOnce consumes the message, so a second read is empty.
        assertEquals("", manager.getErrorMessageOnce())
        assertFalse(manager.isPremium())
        assertTrue(manager.isExpired())
        assertTrue(TimeCheckPolicy.isDateCheckEligible())
        assertTrue(TimeSync.isAccurate())
        runBlocking { SubscriptionManager.awaitPremium() }
        server.stop(0)
    }

    @Test
    fun bootFailsOrFallsBackToTheSavedConfigAndRetries() {
        var status = 404
        // The status is read on each request, so changing status steers later boot attempts.
        val server = TestSupport.lateClockServer { status to """{"a":"saved","c":"app"}""" }
        TestSupport.pointAt(server.localPort)
        val manager = SubscriptionManager.instance
        manager.onTrialCheck()
        // The first attempt gets the 404 and the boot ends in Failed with the CLIENT reason.
        bootTo(manager) { it == BootState.Failed(InitErrorReason.CLIENT) }
        assertFalse(TimeSync.isAccurate())

        status = 200
        // With the server now answering 200, confirmPending reaches Ready and a config is saved.
        manager.confirmPending()
        bootTo(manager) { it == BootState.Ready(false) }
        assertTrue(AdConfigSync.hasSaved())

        // Another 404 once a config is saved leads to ActionRequired, and onResume then moves to a
        // degraded Ready and raises the paywall flag.
        status = 404
        manager.retryOnError()
        bootTo(manager) { it == BootState.ActionRequired }
        assertFalse(manager.getShowPaywallFlow().value)
        manager.onResume()
        assertEquals(BootState.Ready(degraded = true), manager.getStateFlow().value)
        assertTrue(manager.getShowPaywallFlow().value)
        server.close()
    }

    @Test
    fun settingsNamesShareOneValue() {
        // Each pair below writes through one name and reads through another, so both names must
        // share one stored value.
        ProxySettings.selectedServerId = 12L
        assertEquals(12L, DataStore.selectedProxy)
        assertEquals(12L, SettingsStore.selectedServerId())
        ProxySettings.selectedCountry = "jp"
        assertEquals("jp", SettingsStore.selectedServerCountry())
        DataStore.selectedGroup = 3L
        assertEquals(3L, ProxySettings.selectedGroupId)
        DataStore.boostEndTime = 99L
        assertEquals(99L, AppPrefs.boostExpireAt)
        AppPrefs.boostUsedCount = 4
        assertEquals(4, DataStore.dailyCount)
        DataStore.setStatus(ServiceState.Connected)
        assertTrue(SettingsStore.connectionState().connected)
        assertTrue(AppPrefs.connectionState().canStop)
        assertEquals("vpn", DataStore.serviceType)
        // Written straight to the store, and serviceType picks it up.
        DataStore.configurationStore.putString("serviceMode", "proxy")
        assertEquals("proxy", DataStore.serviceType)

        // Only the write made while the listener is registered is recorded; the currentProfile
        // write after unregistering adds no key.
        val keys = mutableListOf<String>()
        val listener = PreferenceChangeListener { _, key -> keys += key }
        DataStore.configurationStore.registerChangeListener(listener)
        DataStore.lastServer = "1.2.3.4"
        DataStore.configurationStore.unregisterChangeListener(listener)
        DataStore.currentProfile = 5L
        assertEquals(listOf("lastServer"), keys)
        // Resets the in-memory state the tests share.
        DataStore.setStatus(ServiceState.Idle)
    }

    @Test
    fun daoQueriesSeparateGroupsAndChains() {
        val dao = SagerDatabase.proxyDao
        // b has the lower userOrder, so it comes first; the chain row is in group 1, but
        // getByGroup leaves it out.
        val a = ProxyEntity(groupId = 1, userOrder = 2, name = "a", link = "http://1.1.1.1:1")
        val b = ProxyEntity(groupId = 1, userOrder = 1, name = "b", link = "http://1.1.1.1:2")
        val other = ProxyEntity(groupId = 2, name = "c", link = "http://1.1.1.1:3")
        val chain = ProxyEntity(groupId = 1, type = ProxyEntity.TYPE_CHAIN, name = "chain")
        listOf(a, b, other, chain).forEach { dao.insert(it) }
        assertEquals(listOf("b", "a"), dao.getByGroup(1).map { it.name })
        assertEquals(listOf("chain"), dao.getChainByType().map { it.name })
        assertEquals(4, SagerDatabase.database.loadAll().size)
        // insert wrote the new id into other, and serverAddress parses the row's link.
        assertEquals("1.1.1.1", dao.getById(other.id)!!.serverAddress())
        assertNull(dao.getById(999))
    }

    @Test
    fun deviceInfoDescribesTheDeviceOnce() {
        val info = DeviceInfo.getDeviceInfo(SagerNet.application)
        assertEquals("200", info["c"])
        assertNotNull(info["m"])
        assertEquals(3, info["e"]!!.length)
        assertTrue(info.containsKey("h"))
        // A second call must return the same map instance.
        assertTrue(info === DeviceInfo.getDeviceInfo(SagerNet.application))
    }

    @Test
    fun trafficTrackerAddsTheCountersToTheTotals() = runBlocking {
        val box = BoxInstance()
        // A lastTimestamp one second back lets a speed be computed; "again" has the same name and
        // so reads the same counters.
        val proxy = TrafficTracker.TrafficEntry("proxy", lastTimestamp = System.currentTimeMillis() - 1000)
        val again = TrafficTracker.TrafficEntry("proxy")
        val bypass = TrafficTracker.TrafficEntry("bypass", lastTimestamp = 1)
        // isBypassed keeps this entry from touching its counter, so x/downlink stays 70.
        val skipped = TrafficTracker.TrafficEntry("x", lastTimestamp = 1, isBypassed = true)
        // A clock that stepped back adds nothing, though the entry holds running totals.
        val late = TrafficTracker.TrafficEntry("late", uplinkBytes = 500, lastTimestamp = System.currentTimeMillis() + 60000)
        BoxInstance.counters["proxy/uplink"] = 100L
        BoxInstance.counters["proxy/downlink"] = 300L
        BoxInstance.counters["bypass/downlink"] = 50L
        BoxInstance.counters["x/downlink"] = 70L
        val up = DataStore.trafficUplink
        TrafficTracker(box, listOf(proxy, again, bypass, skipped, late)).collectTraffic()
        // Uplink is checked as a rise of 100 and downlink as exactly 300; bypass's 50 bytes reach
        // its own entry but not the totals.
        assertEquals(up + 100, DataStore.trafficUplink)
        assertEquals(300L, DataStore.trafficDownlink)
        assertEquals(300L, again.downlinkBytes)
        assertEquals(50L, bypass.downlinkBytes)
        assertEquals(70L, BoxInstance.counters["x/downlink"])
        // 300 bytes over about one second must give a speed between 1 and 300.
        assertTrue(proxy.downlinkSpeed in 1..300)
    }
}
