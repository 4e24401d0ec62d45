package net.evraren.atom

import android.app.Application
import com.misadex.AdConfigSync
import com.misadex.SubscriptionManager

class SagerNet : Application() {

    companion object {
        lateinit var application: SagerNet
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        SubscriptionManager.instance = SubscriptionManager()
        AdConfigSync.loadSaved()
    }
}
