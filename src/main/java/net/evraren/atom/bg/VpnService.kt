/*
 * Hands every VPN service callback to a ServiceCore built on this service, and falls back to the
 * platform binder when the core's onBind returns null.
 */
package net.evraren.atom.bg

import android.content.Intent
import android.os.IBinder

/** The service in VPN mode ("vpn" serviceMode, the default). */
class VpnService : android.net.VpnService() {
    private val core = ServiceCore(this)

    override fun onBind(intent: Intent): IBinder? = core.onBind(intent) ?: super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = core.onStartCommand(intent)

    override fun onRevoke() {
        // Revocation goes through the core's ordinary ACTION_STOP path.
        core.onStartCommand(Intent(ServiceCore.ACTION_STOP))
    }

    override fun onDestroy() {
        core.onDestroy()
        super.onDestroy()
    }
}
