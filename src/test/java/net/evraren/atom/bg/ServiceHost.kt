package net.evraren.atom.bg

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import net.evraren.atom.SagerNet
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Creates both services as Android would: their binders answer bindService, and started-service
 * intents reach onStartCommand when run() is called (Robolectric only records them).
 */
class ServiceHost {
    private val app = SagerNet.application
    /**
     * Both services are created when the host is built, before any bind or start.
     */
    val services: Map<Class<out Service>, ServiceController<out Service>> =
        listOf(ProxyService::class.java, VpnService::class.java).associateWith { cls ->
            Robolectric.buildService(cls).create().also { controller ->
                val intent = Intent(app, cls).setAction(ServiceCore.ACTION)
                // bindService with the ServiceCore.ACTION intent then receives the service's own
                // onBind binder.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, ComponentName(app, cls), controller.get().onBind(intent)
                )
            }
        }

    fun destroy() = services.values.forEach { it.destroy() }

    /** Runs the started-service intents recorded so far. */
    fun run() {
        while (true) {
            // nextStartedService removes the intent it returns; null means all recorded intents
            // have been handled.
            val intent = shadowOf(app).nextStartedService ?: return
            // Robolectric records bindService intents here too; they start nothing.
            if (intent.action == ServiceCore.ACTION) continue
            // The service is found by class name. An intent for any other class throws
            // NoSuchElementException.
            services.entries.first { it.key.name == intent.component!!.className }.value.get().onStartCommand(intent, 0, 0)
        }
    }
}
