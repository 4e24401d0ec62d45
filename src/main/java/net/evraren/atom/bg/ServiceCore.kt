/*
 * Runs the connection for the service that owns it. Each start command chooses start, stop or both
 * by its action. start loads the selected profile and creates a BoxInstance and a TrafficTracker.
 * Each state change is stored in DataStore and sent to every registered callback. Only an ACTION
 * intent gets the binder. Each callback registered through it gets its own coroutine, which sends
 * traffic at the callback's interval while the state is Connected.
 */
package net.evraren.atom.bg

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.dushikeji.zhongnongsj.yann.R
import com.misadex.IService
import com.misadex.ServiceCallback
import com.misadex.ServiceState
import com.misadex.TrafficTracker
import com.misadex.runDefault
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import libcore.BoxInstance
import net.evraren.atom.aidl.TrafficData
import net.evraren.atom.database.DataStore
import net.evraren.atom.database.ProxyEntity
import net.evraren.atom.database.SagerDatabase

/**
 * What ProxyService and VpnService share: the binder (the IService), connecting the selected
 * profile through the core, and the traffic updates of each registered callback.
 */
class ServiceCore(private val service: Service) {

    companion object {
        const val ACTION = "net.evraren.atom.SERVICE"
        const val ACTION_STOP = "net.evraren.atom.STOP"
        const val ACTION_RELOAD = "net.evraren.atom.RELOAD"
    }

    /**
     * Read by the traffic loops and binder calls, as well as by start and stop.
     */
    @Volatile
    private var state = ServiceState.Idle
    private var profile: ProxyEntity? = null
    private var box: BoxInstance? = null
    private var tracker: TrafficTracker? = null
    /**
     * Holds one job per callback; notify and start also use the key set as the list of clients to
     * call.
     */
    private val callbacks = ConcurrentHashMap<ServiceCallback, Job>()

    val binder: IBinder = CoreBinder()

    private inner class CoreBinder : Binder(), IService {
        override fun getState(): Int = state.ordinal

        // put returns the job from an earlier registration of the same callback, and that job is
        // cancelled, so a callback never has two loops; e.g. registering again with 500 replaces a
        // 1000 ms loop.
        override fun registerCallback(cb: ServiceCallback, intervalMs: Int) {
            callbacks.put(cb, runDefault {
                while (isActive) {
                    delay(intervalMs.toLong())
                    if (state == ServiceState.Connected) sendTraffic(cb)
                }
            })?.cancel()
        }

        override fun unregisterCallback(cb: ServiceCallback) {
            callbacks.remove(cb)?.cancel()
        }
    }

    /**
     * Any intent other than ACTION gets null, so it is not bound.
     */
    fun onBind(intent: Intent) = if (intent.action == ACTION) binder else null

    fun onStartCommand(intent: Intent?): Int {
        when (intent?.action) {
            ACTION_STOP -> stop()
            ACTION_RELOAD -> {
                stop()
                start()
            }
            else -> start()
        }
        // The system does not recreate the service by itself after killing it.
        return Service.START_NOT_STICKY
    }

    fun onDestroy() {
        stop()
        callbacks.values.forEach { it.cancel() }
        callbacks.clear()
    }

    private fun notify(newState: ServiceState, msg: String = "") {
        state = newState
        DataStore.setStatus(newState)
        val name = profile?.displayName().orEmpty()
        callbacks.keys.forEach { it.onStatusChanged(newState.ordinal, name, msg) }
    }

    private fun start() {
        // While Connecting or Connected, a second start does nothing.
        if (state.canStop) return
        // A profile whose config status is not 0 counts as no profile.
        val selected = SagerDatabase.proxyDao.getById(DataStore.selectedProxy)?.takeIf { it.config().status() == 0 }
        if (selected == null) {
            profile = null
            notify(ServiceState.Stopped, service.getString(R.string.no_profile))
            return
        }
        profile = selected
        notify(ServiceState.Connecting)
        try {
            selected.loadBean()
            box = BoxInstance().also { it.start() }
            val now = System.currentTimeMillis()
            tracker = TrafficTracker(box!!, listOf(
                TrafficTracker.TrafficEntry("proxy", lastTimestamp = now),
                TrafficTracker.TrafficEntry("bypass", lastTimestamp = now),
            ))
            notify(ServiceState.Connected)
            callbacks.keys.forEach { it.elapsedUpdated(selected.id) }
        } catch (e: Exception) {
            // Undoes a partial start so that the next start begins from Stopped.
            box?.close()
            box = null
            notify(ServiceState.Stopped, e.message ?: e.toString())
        }
    }

    private fun stop() {
        // Only Connecting or Connected can stop, so stopping twice, or before any start, does
        // nothing.
        if (!state.canStop) return
        notify(ServiceState.Stopping)
        box?.close()
        box = null
        tracker = null
        notify(ServiceState.Stopped)
        service.stopSelf()
    }

    private suspend fun sendTraffic(cb: ServiceCallback) {
        val current = tracker ?: return
        // The change in the DataStore totals across collectTraffic is sent as this update's bytes:
        // e.g. 1000 before and 1500 after gives tx 500 and txTotal 1500.
        val up = DataStore.trafficUplink
        val down = DataStore.trafficDownlink
        current.collectTraffic()
        val upTotal = DataStore.trafficUplink
        val downTotal = DataStore.trafficDownlink
        cb.trafficUpdated(TrafficData(profile?.id ?: 0L, upTotal - up, downTotal - down, upTotal, downTotal))
    }
}
