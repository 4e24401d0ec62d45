/*
 * An activity-result contract that starts the service at once when no VPN consent is needed and
 * otherwise launches the system consent intent. In proxy mode, or when VpnService.prepare returns
 * null, getSynchronousResult starts the service and returns false. In the other case the stored
 * intent is launched, and parseResult starts the service only on RESULT_OK.
 */
package net.evraren.atom.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract
import net.evraren.atom.SagerNet
import net.evraren.atom.database.DataStore

/** Asks for the VPN permission before the service starts. */
class VpnRequestActivity {

    /** Answers true when the permission is denied; once granted it starts the service. */
    class PermissionContract : ActivityResultContract<Void?, Boolean>() {
        /**
         * Set by getSynchronousResult and read by createIntent, so both must run in that order on
         * the same contract instance.
         */
        private var request: Intent? = null

        override fun getSynchronousResult(context: Context, input: Void?): SynchronousResult<Boolean>? {
            if (DataStore.serviceType == "vpn") {
                request = VpnService.prepare(context)
                if (request != null) return null
            }
            SagerNet.startService()
            return SynchronousResult(false)
        }

        override fun createIntent(context: Context, input: Void?): Intent = request!!

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            if (resultCode != Activity.RESULT_OK) return true
            SagerNet.startService()
            return false
        }
    }
}
