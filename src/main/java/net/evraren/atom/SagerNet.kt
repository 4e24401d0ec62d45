/*
 * The application class. onCreate stores the instance, creates the SubscriptionManager and loads
 * the saved config, in that order. The companion's start, stop and reload requests are all
 * startService intents to the class ServiceBinder picks, and only their action tells them apart.
 */
package net.evraren.atom

import android.app.Application
import android.content.Intent
import com.misadex.AdConfigSync
import com.misadex.ServiceBinder
import com.misadex.SubscriptionManager
import net.evraren.atom.bg.ServiceCore

class SagerNet : Application() {

    companion object {
        lateinit var application: SagerNet

        private fun serviceIntent(action: String?) =
            Intent(application, ServiceBinder.resolveServiceClass()).setAction(action)

        /** Connects the selected profile. */
        fun startService() {
            application.startService(serviceIntent(null))
        }

        fun stopService() {
            application.startService(serviceIntent(ServiceCore.ACTION_STOP))
        }

        /** Stops and connects again, so changed settings apply. */
        fun reloadService() {
            application.startService(serviceIntent(ServiceCore.ACTION_RELOAD))
        }
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        SubscriptionManager.instance = SubscriptionManager()
        AdConfigSync.loadSaved()
    }
}
