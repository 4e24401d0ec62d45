/*
 * A thin Service shell that passes binding, start commands and destruction to a ServiceCore built
 * over it; the core is stopped before super.onDestroy runs.
 */
package net.evraren.atom.bg

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The service in proxy mode ("proxy" serviceMode). */
class ProxyService : Service() {
    private val core = ServiceCore(this)

    override fun onBind(intent: Intent): IBinder? = core.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = core.onStartCommand(intent)

    override fun onDestroy() {
        core.onDestroy()
        super.onDestroy()
    }
}
