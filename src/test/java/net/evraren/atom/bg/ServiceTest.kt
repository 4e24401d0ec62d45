/*
 * Binds the proxy and VPN services through ServiceBinder and runs them under Robolectric.
 * ServiceHost creates both services and wires their binders to bindService. A test binds a
 * Recorder, waits on the main looper until the IService arrives, then calls SagerNet.startService
 * or stopService followed by host.run(), so the recorded start intents reach onStartCommand. State
 * changes, the elapsed id and traffic come back through the callback and are checked against
 * DataStore. Other tests hand a fake binder to ServiceBinder to check status decoding and death,
 * and drive the VPN permission contract.
 */
package net.evraren.atom.bg

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import com.misadex.IService
import com.misadex.ServiceBinder
import com.misadex.ServiceCallback
import com.misadex.ServiceState
import com.misadex.StatusCode
import com.misadex.TestSupport.awaitMain
import libcore.BoxInstance
import net.evraren.atom.SagerNet
import net.evraren.atom.aidl.SpeedDisplayData
import net.evraren.atom.aidl.TrafficData
import net.evraren.atom.database.DataStore
import net.evraren.atom.database.ProxyEntity
import net.evraren.atom.database.SagerDatabase
import net.evraren.atom.ui.VpnRequestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ServiceTest {

    /**
     * This is a getter, so SagerNet.application is read again on each use.
     */
    private val app get() = SagerNet.application

    /**
     * The Recorder keeps every state change as a pair of state and profile name, keeps only the
     * last message, and counts deaths.
     */
    private class Recorder : ServiceBinder.BindCallback {
        var service: IService? = null
        val states = mutableListOf<Pair<StatusCode, String>>()
        var message = ""
        var elapsed = 0L
        val traffic = mutableListOf<TrafficData>()
        var died = 0
        override fun onServiceReady(service: IService) { this.service = service }
        override fun onServiceDied() { died++ }
        override fun onDisconnected() {}
        override fun onElapsed(id: Long) { elapsed = id }
        override fun onTraffic(data: TrafficData) { traffic += data }
        override fun onSpeed(data: SpeedDisplayData) {}
        override fun onStateChanged(state: StatusCode, profileName: String, msg: String) {
            states += state to profileName
            message = msg
        }
        override fun onPluginEvent(profileName: String, pluginName: String) {}
    }

    /**
     * Status 0 gives a profile that can be connected; status 1 gives one that is refused with
     * no_profile. Each profile is inserted so that selectedProxy can refer to it by id.
     */
    private fun profile(status: Int = 0) = ProxyEntity(groupId = 1, name = "Tokyo", link = "http://127.0.0.1:9#Tokyo", status = status)
        .also { SagerDatabase.proxyDao.insert(it) }

    /** A ServiceBinder bound as MainActivity binds it, once the service is ready. */
    private fun bound(): Pair<ServiceBinder, Recorder> {
        val binder = ServiceBinder(2, true)
        val callback = Recorder()
        binder.bindService(app, callback)
        // Binding completes on the main looper, so the test waits there for onServiceReady.
        awaitMain { callback.service != null }
        return binder to callback
    }

    @Test
    fun bindsTheServiceOfTheModeAndConnectsTheSelectedProfile() {
        // The host must exist before binding, or bindService has no service to connect to.
        val host = ServiceHost()
        val (binder, callback) = bound()
        assertEquals(ServiceState.Idle.ordinal, callback.service!!.getState())

        DataStore.selectedProxy = profile().id
        SagerNet.startService()
        // Robolectric only records the start intent; host.run() delivers it to onStartCommand.
        host.run()
        awaitMain { callback.states.size == 2 }
        assertEquals(listOf(ServiceState.Connecting to "Tokyo", ServiceState.Connected to "Tokyo"), callback.states)
        assertEquals(ServiceState.Connected, DataStore.serviceState)
        // The elapsed callback carries the selected profile id.
        assertEquals(DataStore.selectedProxy, callback.elapsed)
        assertEquals(ServiceState.Connected.ordinal, callback.service!!.getState())

        // Only counters of the proxy outbound are counted. The uplink of 1000 reaches DataStore,
        // while the bypass downlink of 500 leaves trafficDownlink at 0.
        BoxInstance.counters["proxy/uplink"] = 1000L
        BoxInstance.counters["bypass/downlink"] = 500L
        awaitMain { callback.traffic.any { it.tx == 1000L } }
        assertEquals(1000L, DataStore.trafficUplink)
        assertEquals(0L, DataStore.trafficDownlink)

        SagerNet.stopService()
        host.run()
        awaitMain { callback.states.size == 4 }
        // Stopping adds two more states after Connecting and Connected.
        assertEquals(listOf(ServiceState.Stopping, ServiceState.Stopped), callback.states.drop(2).map { it.first })
        assertEquals(ServiceState.Stopped, DataStore.serviceState)
        // The binder is unbound before it is rebound in proxy mode.
        binder.unbindService(app)

        // A serviceMode of "proxy" makes resolveServiceClass pick ProxyService instead of
        // VpnService.
        DataStore.configurationStore.putString("serviceMode", "proxy")
        assertEquals(ProxyService::class.java, ServiceBinder.resolveServiceClass())
        val again = Recorder()
        // The same ServiceBinder is rebound with a new callback.
        binder.bindService(app, again)
        awaitMain { again.service != null }
        SagerNet.startService()
        host.run()
        awaitMain { again.states.size == 2 }
        assertEquals(ServiceState.Connected.ordinal, again.service!!.getState())
        binder.unbindService(app)
        host.destroy()
    }

    @Test
    fun aStartWithoutAUsableProfileStopsWithAMessage() {
        val host = ServiceHost()
        val (binder, callback) = bound()
        DataStore.selectedProxy = profile(status = 1).id
        SagerNet.startService()
        host.run()
        awaitMain { callback.states.isNotEmpty() }
        // The refused start goes straight to Stopped, with no Connecting state before it.
        assertEquals(ServiceState.Stopped, callback.states.single().first)
        assertEquals(app.getString(com.dushikeji.zhongnongsj.yann.R.string.no_profile), callback.message)
        binder.unbindService(app)
        host.destroy()
    }

    @Test
    fun deathIsReportedAndStatusIndexesPastTheEnumThrow() {
        var registered: ServiceCallback? = null
        // The fake Binder captures the ServiceCallback that ServiceBinder registers, so the test
        // can call it directly.
        val fake = object : Binder(), IService {
            override fun getState() = 0
            override fun registerCallback(cb: ServiceCallback, intervalMs: Int) { registered = cb }
            override fun unregisterCallback(cb: ServiceCallback) {}
        }
        val intent = Intent(app, VpnService::class.java).setAction(ServiceCore.ACTION)
        // No ServiceHost is made here, so bindService reaches the fake.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, VpnService::class.java), fake)
        val binder = ServiceBinder(2, true)
        val callback = Recorder()
        binder.bindService(app, callback)
        awaitMain { registered != null }

        // An index of -1 is ignored: it throws nothing and records no state.
        registered!!.onStatusChanged(-1, "", "")
        try {
            // An index equal to the enum size throws ArrayIndexOutOfBoundsException.
            registered!!.onStatusChanged(ServiceState.values().size, "", "")
            fail()
        } catch (e: ArrayIndexOutOfBoundsException) {
        }
        // The death is reported on the main looper as one onServiceDied call.
        binder.binderDied()
        awaitMain { callback.died == 1 }
        assertTrue(callback.states.isEmpty())

        // After a death and an unbind, the same binder must be able to bind and register again.
        binder.unbindService(app)
        registered = null
        binder.bindService(app, Recorder())
        awaitMain { registered != null }
    }

    @Test
    fun permissionContractStartsTheServiceOnlyWhenGranted() {
        val contract = VpnRequestActivity.PermissionContract()
        // A null prepare result means VPN permission is already granted.
        ShadowVpnService.setPrepareResult(null)
        // When permission is granted, no intent is launched, the Boolean result is false, and
        // VpnService is started at once.
        assertFalse(contract.getSynchronousResult(app, null)!!.value)
        assertEquals(VpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        // A prepare intent makes the result null, so the contract launches that intent.
        assertEquals(null, contract.getSynchronousResult(app, null))
        assertEquals("android.net.vpn.PREPARE", contract.createIntent(app, null).action)
        // A cancelled request returns true and starts nothing.
        assertTrue(contract.parseResult(Activity.RESULT_CANCELED, null))
        assertTrue(shadowOf(app).nextStartedService == null)
        // An OK result returns false and starts the service.
        assertFalse(contract.parseResult(Activity.RESULT_OK, null))
        assertTrue(shadowOf(app).nextStartedService != null)
    }
}
