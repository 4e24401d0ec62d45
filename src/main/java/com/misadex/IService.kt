package com.misadex

import android.os.IBinder
import net.evraren.atom.aidl.SpeedDisplayData
import net.evraren.atom.aidl.TrafficData

/** The service's interface, as the bound binder offers it. */
interface IService {
    /** The ServiceState ordinal. */
    fun getState(): Int

    /** Registers cb (again, with a new interval): traffic updates every intervalMs while connected. */
    fun registerCallback(cb: ServiceCallback, intervalMs: Int)

    /**
     * Cancels the traffic updates of cb; a cb that is not registered is ignored.
     */
    fun unregisterCallback(cb: ServiceCallback)

    companion object {
        // A plain cast: it works only for the in-process binder, which implements IService itself.
        fun asInterface(binder: IBinder): IService = binder as IService
    }
}

/** What the service tells its bound clients. */
interface ServiceCallback {
    fun onStatusChanged(state: Int, profileName: String, msg: String)
    fun elapsedUpdated(id: Long)
    fun pluginEvent(profileName: String, pluginName: String)
    fun trafficUpdated(stats: TrafficData)
    fun speedUpdated(stats: SpeedDisplayData)

    /**
     * Implements none of the methods; subclasses provide them all.
     */
    abstract class Listener : ServiceCallback
}
